/*
 * Rebuilds a control command from its text form: the part before the first '?' names the class,
 * which is looked up first inside the default command package and then as given, created through
 * its no-argument constructor, and filled by converting each name=value pair to its property's
 * type and calling the setter. A null result means the command could not be built, and
 * CommandProcessor records such a command as failed. When bean introspection fails the instance is
 * returned with none of the given properties set.
 */
package org.dalnenex.ultraesb.clustering;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for deserializing control commands deployed in a management console
 * so that it can be passed through the persistence layer.
 *
 */

public class ControlCommandUnmarshaller {

    private static final Logger logger = LoggerFactory.getLogger(ControlCommandUnmarshaller.class);

    @SuppressWarnings("unchecked")
    public static ControlCommand unmarshalCommand(String commandString) {
        // -1 means the text has no parameters and the whole string is the class name.
        int paramStartIndex = commandString.indexOf(ClusteringConstants.COMMAND_ARGUMENT_SEPARATOR);
        String commandClassName = paramStartIndex != -1 ? commandString.substring(0, paramStartIndex) : commandString;
        // For Restart?count=5 this is Restart prefixed with the default command package and a dot;
        // a fully qualified name fails this first lookup and is found by the second one.
        String qualifiedCommandClassName = ClusteringConstants.COMMAND_PACKAGE_NAME + "." + commandClassName;
        ControlCommand command = null;
        Class commandClass;
        try {
            logger.debug("Trying to find a command class with class name : {}", qualifiedCommandClassName);
            // Passing false defers static initialization of the class until the instance is
            // created below.
            commandClass = Class.forName(qualifiedCommandClassName, false, ControlCommandUnmarshaller.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            logger.debug("Command class with name {} not found, re-trying without the default package name", qualifiedCommandClassName);
            try {
                logger.debug("Trying to find a command class with class name : {}", commandClassName);
                commandClass = Class.forName(commandClassName, false, ControlCommandUnmarshaller.class.getClassLoader());
            } catch (ClassNotFoundException e1) {
                logger.error("Unmarshaling of the command failed. Couldn't find a command class '" + commandClassName + "' or '" +
                        qualifiedCommandClassName + "' in the class path", e1);
                return null;
            }
        }
        logger.debug("Command class loaded as : {}", commandClass);
        // Rejects a class that is not a ControlCommand before any instance of it is made.
        if (!ControlCommand.class.isAssignableFrom(commandClass)) {
            logger.error("Unmarshaling of the command failed. The class " + commandClass.getName() +
                    " is not a " + ControlCommand.class.getName());
            return null;
        }
        try {
            logger.debug("Trying to instantiate the command");
            // Needs a no-argument constructor that this class may call; an abstract class, an
            // interface or a missing nullary constructor ends in the InstantiationException
            // branch.
            Object commandInstance = commandClass.newInstance();
            if (commandInstance instanceof ControlCommand) {
                command = (ControlCommand) commandInstance;
            }
        } catch (InstantiationException e) {
            logger.error("Unmarshaling of the command failed. Couldn't instantiate the command class " + commandClass.getName(), e);
            return null;
        } catch (IllegalAccessException e) {
            logger.error("Unmarshaling of the command failed. Do not have the permission to instantiate the command class " +
                    commandClass.getName(), e);
            return null;
        }
        logger.debug("Instantiation of the command complete");
        // Without parameters the fresh instance is returned as is, with every property at its
        // default.
        if (paramStartIndex != -1) {
            String commandParamString = commandString.substring(paramStartIndex + 1);
            PropertyDescriptor[] properties;
            try {
                BeanInfo commandClassInfo = Introspector.getBeanInfo(commandClass, Object.class);
                properties = commandClassInfo.getPropertyDescriptors();
            } catch (IntrospectionException e) {
                logger.error("Error in trying to set the properties, bean introspection of the class " + commandClass + " failed", e);
                // Introspection failure returns the instance without setting any of the given
                // parameters.
                return command;
            }
            // String.split takes a regular expression, in which '&' has no special meaning;
            // count=5&mode=FAST yields count=5 and mode=FAST.
            for (String commandParam : commandParamString.split(ClusteringConstants.COMMAND_PARAMETER_SEPARATOR)) {
                // Only the first '=' splits a pair, so in a=b=c the name is a and the value is
                // b=c.
                String paramName = commandParam.substring(0, commandParam.indexOf(ClusteringConstants.COMMAND_PARAMETER_VALUE_SEPARATOR));
                String paramValue = commandParam.substring(commandParam.indexOf(ClusteringConstants.COMMAND_PARAMETER_VALUE_SEPARATOR) + 1);
                logger.debug("Trying to set the property named {}, with the value {}", paramName, paramValue);
                // A name with no matching property makes the whole method return null rather than
                // skip that pair.
                boolean descriptorFound = false;
                for (PropertyDescriptor descriptor : properties) {
                    if (descriptor.getName().equals(paramName)) {
                        descriptorFound = true;
                        Method setter = descriptor.getWriteMethod();
                        try {
                            // Primitives are recognised by canonical name, so a boxed type such as
                            // Integer reaches the final branch; an enum value must match a
                            // constant name exactly, as written by the marshaller's name().
                            if (descriptor.getPropertyType().isEnum()) {
                                setter.invoke(command, Enum.valueOf((Class) descriptor.getPropertyType(), paramValue));
                            } else if (descriptor.getPropertyType().equals(String.class)) {
                                setter.invoke(command, paramValue);
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("int")) {
                                setter.invoke(command, Integer.parseInt(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("long")) {
                                setter.invoke(command, Long.parseLong(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("double")) {
                                setter.invoke(command, Double.parseDouble(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("float")) {
                                setter.invoke(command, Float.parseFloat(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("boolean")) {
                                setter.invoke(command, Boolean.parseBoolean(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("short")) {
                                setter.invoke(command, Short.parseShort(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("byte")) {
                                setter.invoke(command, Byte.parseByte(paramValue));
                            } else if (descriptor.getPropertyType().getCanonicalName().equals("char")) {
                                // Only the first character of the value is used.
                                setter.invoke(command, paramValue.charAt(0));
                            } else {
                                // The property keeps its default and the remaining parameters are
                                // still processed.
                                logger.warn("Complex object received to be unmarshaled, which is not supported yet");
                            }
                        } catch (IllegalAccessException e) {
                            logger.error("Couldn't invoke the setter method for the property " + paramName + " with value " + paramValue, e);
                            // A setter that cannot be invoked discards the whole command.
                            return null;
                        } catch (InvocationTargetException e) {
                            logger.warn("Don't have permission to invoke the setter method for the property " + paramName + " with value " +
                                    paramValue, e);
                            return null;
                        }
                        // Stops at the first descriptor with the matching name.
                        break;
                    }
                }
                if (!descriptorFound) {
                    logger.error("Cannot unmarshal the command properties. Couldn't find the bean property with name {}, in the command class {}",
                            paramName, commandClass);
                    return null;
                }
            }
        }
        return command;
    }

}
