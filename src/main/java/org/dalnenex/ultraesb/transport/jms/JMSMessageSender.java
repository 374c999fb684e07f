/*
 * Converts one bus message into a JMS message and sends it through a Spring producer callback.
 * doInJms asks createMessage for a JMS message, sends it, then writes the provider's message ID
 * back onto the bus message and, if a populator is set, adds broker details. createMessage picks
 * the JMS message kind, fills the body, records a payload size property and copies the transport
 * headers through setTransportHeaders. Conversion problems are logged and raised as
 * BusRuntimeException, except an IO failure on the text path, which becomes a JMSException.
 */
package org.dalnenex.ultraesb.transport.jms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.dalnenex.ultraesb.api.BusRuntimeException;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.format.ByteArrayMessage;
import org.dalnenex.ultraesb.core.format.ObjectMessage;
import org.dalnenex.ultraesb.core.format.StreamMessage;
import org.dalnenex.ultraesb.core.format.StringMessage;
import org.dalnenex.ultraesb.transport.jms.util.BytesMessageOutputStream;
import org.dalnenex.ultraesb.transport.jms.util.MetaInfoPopulator;
import org.dalnenex.ultraesb.transport.jms.util.StreamMessageUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.ProducerCallback;

/**
 * Each instance carries one bus message and sends that message each time doInJms is called.
 */
public class JMSMessageSender implements ProducerCallback {

	private final static Logger logger = LoggerFactory.getLogger(JMSMessageSender.class);
	private final MessageImpl msg;
	/**
	 * May be null, in which case broker details are simply not added after the send.
	 */
	private final MetaInfoPopulator metaPopulator;

	public JMSMessageSender(MessageImpl msg, MetaInfoPopulator metaPopulator) {
		this.metaPopulator = metaPopulator;
		this.msg = msg;
	}

	/**
	 * Always returns null; the useful results are the send itself and the transport header and
	 * broker details written back onto msg.
	 */
	public Object doInJms(Session session, MessageProducer producer) throws JMSException {
		final Message jmsMsg = createMessage(session);
		producer.send(jmsMsg);

		// Read only after send because JMS has the provider assign the message ID during send.
		msg.addTransportHeader("ultra.jms.message_id", jmsMsg.getJMSMessageID());

		if (metaPopulator != null) {
			metaPopulator.populateBrokerInfo(session, msg);
		}

		return null;
	}

	private Message createMessage(Session session) throws JMSException {
		Message jmsMessage;

		// not sure how to behave - what if there is a message type set but the content doesn't match the type?? should there be a separate param for this?
		// should the transport fail in this case? or should the default be used? (currently it throws an error and aborts)
		String jmsPayloadType = (String) msg.getMessageProperty("ultra.jms.message_type");
		// The first matching branch wins, and each test combines the configured type with the
		// payload class by OR. So a ByteArrayMessage payload with the type set to "text_message"
		// still becomes a bytes message.
		if ("bytes_message".equals(jmsPayloadType) || msg.getCurrentPayload() instanceof ByteArrayMessage) {
			jmsMessage = session.createBytesMessage();
			try {
				// The payload streams straight into the BytesMessage, and the stream's length, the
				// number of bytes written, is stored as the payload size.
				BytesMessageOutputStream bmOs = new BytesMessageOutputStream((BytesMessage) jmsMessage);
				msg.getCurrentPayload().writeTo(bmOs);
				msg.addMessageProperty("ultra.jms.payload_size", bmOs.getLength());
			} catch (IOException e) {
				handleException("Error converting message of format : " + msg.getCurrentPayload().getClass().getName() +
						" to a JMS Bytes message", e);
			}

		} else if ("map_message".equals(jmsPayloadType) || msg.getCurrentPayload() instanceof java.util.Map) {
			jmsMessage = session.createMapMessage();
			MapMessage mapJmsMessage = (MapMessage) jmsMessage;
			// Reached with a non-Map payload only when the type was forced to "map_message", and
			// that case throws.
			if (msg.getCurrentPayload() instanceof java.util.Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> map = (Map<Object, Object>) msg.getCurrentPayload();
				populateJMSMapMessage(mapJmsMessage, map);
			} else {
				handleException("Cannot convert message of format : " + msg.getCurrentPayload().getClass().getName() + " to a JMS Map message");
			}

		} else if ("object_message".equals(jmsPayloadType) || msg.getCurrentPayload() instanceof ObjectMessage) {
			jmsMessage = session.createObjectMessage();
			javax.jms.ObjectMessage objectJmsMessage = (javax.jms.ObjectMessage) jmsMessage;
			if (msg.getCurrentPayload() instanceof ObjectMessage) {
				// Only an ObjectMessage payload gets here without throwing; its serializable form
				// becomes the JMS object body.
				objectJmsMessage.setObject(msg.getCurrentPayload().asSerializableObject());
			} else {
				handleException("Cannot convert message of format : " + msg.getCurrentPayload().getClass().getName() + " to a JMS Object message");
			}

		} else if ("stream_message".equals(jmsPayloadType) || msg.getCurrentPayload() instanceof StreamMessage) {
			jmsMessage = session.createStreamMessage();
			if (msg.getCurrentPayload() instanceof StreamMessage) {
				StreamMessageUtil.populateJMSMessage((javax.jms.StreamMessage) jmsMessage, (StreamMessage) msg.getCurrentPayload());
			} else {
				handleException("Cannot convert message of format : " + msg.getCurrentPayload().getClass().getName() + " to a JMS Stream message");
			}

		} else if (jmsPayloadType == null || "text_message".equals(jmsPayloadType)) {
			// Reached when the type is absent or "text_message" and the payload matched none of
			// the four classes above.
			if (msg.getCurrentPayload() instanceof StringMessage) {
				String payload = msg.getCurrentPayload().toString();
				jmsMessage = session.createTextMessage(payload);
				// The size is counted in bytes of the platform default charset, not in characters.
				msg.addMessageProperty("ultra.jms.payload_size", (long) payload.getBytes().length);
			} else { // Any message formatter can convert any message to a string
				// Any payload can be written as bytes; the buffer starts at 8192 bytes and grows
				// as needed.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
				try {
					msg.getCurrentPayload().writeTo(baos);
				} catch (IOException e) {
					// The IOException is linked to a checked JMSException so it leaves through
					// doInJms's throws clause, unlike the BusRuntimeException used by the other
					// branches.
					JMSException jmsEx = new JMSException("Error converting payload to a String");
					jmsEx.setLinkedException(e);
					throw jmsEx;
				}
				String payload = baos.toString(); // we don't know the encoding of target OutputStream
				jmsMessage = session.createTextMessage(payload);
				// This counts characters, not bytes, so it is smaller than the byte size whenever
				// a character takes more than one byte.
				msg.addMessageProperty("ultra.jms.payload_size", (long) payload.length()); // approx actual size
			}

		} else {
			// For example a type of "foo" with a plain string payload ends here, while a
			// ByteArrayMessage payload with type "foo" was already taken by the bytes branch.
			logger.error("Unknown MESSAGE_TYPE : " + jmsPayloadType);
			throw new BusRuntimeException("Unknown MESSAGE_TYPE : " + jmsPayloadType);
		}

		// Headers are copied whatever kind of message was built.
		setTransportHeaders(msg, jmsMessage);

		if (logger.isDebugEnabled()) {
			logger.debug("Bus message converted to a JMS Message of type : " + jmsMessage.getClass().getName());
		}

		return jmsMessage;
	}

	/**
	 * Static so it can run on any JMS message; a null header map leaves the message unchanged.
	 */
	public static void setTransportHeaders(MessageImpl msg, Message jmsMsg) throws JMSException {
		Map<String, String> headerMap = msg.getTransportHeaders();
		if (headerMap == null) {
			return;
		}

		// JMSX properties are skipped, except JMSXGroupID and JMSXGroupSeq; the known JMS headers are set
		// through their setters and everything else becomes a message property
        for (Map.Entry<String, String> e : headerMap.entrySet()) {
			String name = e.getKey();
			// For example "JMSXDeliveryCount" is dropped, while "JMSXGroupSeq" matches none of the
			// ultra.jms names below and is set as a string property.
			if (!name.startsWith("JMSX") || name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq")) {
				if ("ultra.jms.correlation_id".equals(name)) {
					jmsMsg.setJMSCorrelationID(headerMap.get("ultra.jms.correlation_id"));

				} else if ("ultra.jms.delivery_mode".equals(name)) {
					// A non-numeric value makes parseInt throw NumberFormatException, which leaves
					// this method unchecked.
					jmsMsg.setJMSDeliveryMode(Integer.parseInt(headerMap.get("ultra.jms.delivery_mode")));

				} else if ("ultra.jms.expiration".equals(name)) {
					jmsMsg.setJMSExpiration(Long.parseLong(headerMap.get("ultra.jms.expiration")));

				} else if ("ultra.jms.message_id".equals(name)) {
					// The provider assigns its own ID on send, as doInJms reads back after
					// sending.
					jmsMsg.setJMSMessageID(headerMap.get("ultra.jms.message_id"));

				} else if ("ultra.jms.priority".equals(name)) {
					jmsMsg.setJMSPriority(Integer.parseInt(headerMap.get("ultra.jms.priority")));

				} else if ("ultra.jms.timestamp".equals(name)) {
					jmsMsg.setJMSTimestamp(Long.parseLong(headerMap.get("ultra.jms.timestamp")));

				} else if ("ultra.jms.message_type".equals(name)) {
					// This is the transport header of that name, which sets JMSType; createMessage
					// reads the message property of the same name to pick the body kind.
					jmsMsg.setJMSType(headerMap.get("ultra.jms.message_type"));

				} else {
					Object value = e.getValue();

					// A value whose class matches none of the tests below is skipped without a
					// property or an error.
					if (value instanceof String) {
						jmsMsg.setStringProperty(name, (String) value);

					} else if (value instanceof Boolean) {
						jmsMsg.setBooleanProperty(name, (Boolean) value);

					} else if (value instanceof Integer) {
						jmsMsg.setIntProperty(name, (Integer) value);

					} else if (value instanceof Long) {
						jmsMsg.setLongProperty(name, (Long) value);

					} else if (value instanceof Double) {
						jmsMsg.setDoubleProperty(name, (Double) value);

					} else if (value instanceof Float) {
						jmsMsg.setFloatProperty(name, (Float) value);
					}
				}
			}
		}
    }

	/**
	 * Each value goes to the setter that matches its runtime class, and any other value goes to
	 * setObject. A non-String key throws partway through, and the half-filled message is never
	 * sent.
	 */
	private void populateJMSMapMessage(MapMessage mapJmsMessage, Map<Object, Object> map) throws JMSException {
		for (Map.Entry<Object, Object> e : map.entrySet()) {
			Object key = e.getKey();
			Object value = e.getValue();

			if (key instanceof String) {
				if (value instanceof String) {
					mapJmsMessage.setString((String) key, (String) value);

				} else if (value instanceof Boolean) {
					mapJmsMessage.setBoolean((String) key, (Boolean) value);

				} else if (value instanceof Byte) {
					mapJmsMessage.setByte((String) key, (Byte) value);

				} else if (value instanceof byte[]) {
					mapJmsMessage.setBytes((String) key, (byte[]) value);

				} else if (value instanceof Character) {
					mapJmsMessage.setChar((String) key, (Character) value);

				} else if (value instanceof Double) {
					mapJmsMessage.setDouble((String) key, (Double) value);

				} else if (value instanceof Float) {
					mapJmsMessage.setFloat((String) key, (Float) value);

				} else if (value instanceof Integer) {
					mapJmsMessage.setInt((String) key, (Integer) value);

				} else if (value instanceof Long) {
					mapJmsMessage.setLong((String) key, (Long) value);

				} else if (value instanceof Short) {
					mapJmsMessage.setShort((String) key, (Short) value);

				} else {
					mapJmsMessage.setObject((String) key, value);
				}

			} else {
				logger.error("The Map message contains non String keys");
				throw new BusRuntimeException("The Map message contains non String keys");
			}
		}
	}

	/**
	 * Both overloads log and then always throw, so a caller never continues past the call.
	 */
	private void handleException(String message, Exception e) {
		logger.error(message, e);
		throw new BusRuntimeException(message, e);
	}

	private void handleException(String message) {
		logger.error(message);
		throw new BusRuntimeException(message);
	}
}
