/*
 * Turns a control command into the bytes of the text form read by ControlCommandUnmarshaller: the
 * class name, then each non-null property that has both a getter and a setter as a name=value
 * pair. The class name is shortened to its simple name when the class lives in the default command
 * package, which the unmarshaller tries first. Only primitive, String and enum properties are
 * written; any other non-null property aborts with OperationNotSupportedException.
 */
package org.dalnenex.ultraesb.clustering;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for serializing control commands deployed in a management console
 * so that it can be passed through the persistence layer.
 *
 */

public class ControlCommandMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(ControlCommandMarshaller.class);

    // complex objects as properties in a command are not supported yet
    public static byte[] marshalCommand(ControlCommand command) throws OperationNotSupportedException {
        StringBuilder serialization = new StringBuilder();
        // Decides the separator: the first written pair is preceded by '?', every later one by
        // '&'.
        int serializedFieldCount = 0;
        Class commandClass = command.getClass();
        // A class Restart in the default command package is written as Restart, while a class in
        // any other package keeps its fully qualified name.
        serialization.append(ClusteringConstants.COMMAND_PACKAGE_NAME.equals(commandClass.getPackage().getName()) ?
                commandClass.getSimpleName() : commandClass.getName());
        logger.debug("Command class name marshaled to : {}", serialization.toString());
        try {
            logger.debug("Trying to marshal the not null properties of the command");
            // Stopping at Object keeps the inherited class property out of the descriptors.
            BeanInfo info = Introspector.getBeanInfo(command.getClass(), Object.class);
            for (PropertyDescriptor propertyDescriptor : info.getPropertyDescriptors()) {
                if (propertyDescriptor.getReadMethod() == null || propertyDescriptor.getWriteMethod() == null) {
                    continue; // only a property that can be read here and set again by the unmarshaller is passed
                }
                try {
                    logger.debug("Trying to retrieve the value of the property : {}", propertyDescriptor.getName());
                    Object value = propertyDescriptor.getReadMethod().invoke(command);
                    if (value != null) {
                        // Boxed types such as Integer are not primitive, so a non-null property of
                        // that kind falls into the exception branch.
                        if (propertyDescriptor.getPropertyType().isPrimitive() ||
                                propertyDescriptor.getPropertyType().equals(String.class) ||
                                propertyDescriptor.getPropertyType().isEnum()) {
                            // With properties count=5 and mode FAST the text grows as
                            // Restart?count=5&mode=FAST; enums are written by name() so
                            // Enum.valueOf can read them back.
                            serialization.append(
                                    serializedFieldCount == 0 ? ClusteringConstants.COMMAND_ARGUMENT_SEPARATOR :
                                            ClusteringConstants.COMMAND_PARAMETER_SEPARATOR).
                                    append(propertyDescriptor.getName()).append(ClusteringConstants.COMMAND_PARAMETER_VALUE_SEPARATOR).
                                    append(propertyDescriptor.getPropertyType().isEnum() ?
                                     ((Enum) value).name() : value.toString());
                            serializedFieldCount++;
                            logger.debug("Command property named " + propertyDescriptor.getName() + " of type " +
                                    propertyDescriptor.getPropertyType() + " with value " + value.toString() + " marshaled successfully");
                            logger.debug("Marshaled command till now is : {}", serialization.toString());
                        } else {
                            throw new OperationNotSupportedException("The complex type marshaling is not yet supported");
                        }
                    } else {
                        logger.debug("Value of the property {} on the command is null, skipping the marshaling of that",
                                propertyDescriptor.getName());
                    }
                } catch (IllegalAccessException e) {
                    logger.warn("Skipping the marshaling of the property : " + propertyDescriptor.getName() +
                            ". Do not have permission to invoke the read method", e);
                } catch (InvocationTargetException e) {
                    logger.warn("Skipping the marshaling of the property : " + propertyDescriptor.getName() +
                            ". Couldn't invoke the read method", e);
                }
            }
        } catch (IntrospectionException e) {
            logger.error("Couldn't introspect the command bean to marshal the parameters");
        }
        logger.debug("Marshaled command is : {}", serialization.toString());
        // String.getBytes uses the platform default charset.
        return serialization.toString().getBytes();
    }
}
