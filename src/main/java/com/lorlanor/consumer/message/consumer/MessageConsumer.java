/*
 * Listens on two RabbitMQ queues, one for TCP and one for UDP device packets, and splits each
 * packet into its messages. Both listeners share consume and differ only in how the packet header
 * is read and which protocol mark each message gets. Each message takes the packet's header fields
 * and gets an id. Unless the duplicate check reports it, the message goes on to device metadata
 * and processing. Any exception in these per-message steps goes to the error handler for that
 * message alone, so the rest of the packet still runs.
 */
package com.lorlanor.consumer.message.consumer;

import com.lorlanor.consumer.message.devicemeta.service.DeviceMetaDataService;
import com.lorlanor.consumer.message.duplicate.check.service.DuplicateCheckService;
import com.lorlanor.consumer.message.error.handler.service.ErrorHandlerService;
import com.lorlanor.consumer.message.parser.service.ParserService;
import com.lorlanor.consumer.message.processor.service.MessageProcessorService;
import com.lorlanor.consumer.message.util.MessageUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Consumes TCP and UDP device packets and passes each of their messages through the pipeline. A
 * packet that fails as a whole (not JSON, say) is rejected without requeue.
 */
@Service
public class MessageConsumer {

    private static final String MESSAGES = "messages";

    @Autowired
    private ParserService parserService;

    @Autowired
    private DuplicateCheckService duplicateCheckService;

    @Autowired
    private DeviceMetaDataService deviceMetaDataService;

    @Autowired
    private MessageProcessorService messageProcessorService;

    @Autowired
    private ErrorHandlerService errorHandlerService;

    /**
     * queuesToDeclare makes Spring AMQP declare the queue named by the property on startup, so the
     * listener does not need the queue to exist beforehand.
     */
    @RabbitListener(queuesToDeclare = @Queue("${tcp.packet.queue.name}"))
    public void consumeTcpPacket(Message packet) throws IOException {
        consume(packet, parserService::getTCPPacketHeaderMap, MessageUtils::addTCPCommProtocol);
    }

    @RabbitListener(queuesToDeclare = @Queue("${udp.packet.queue.name}"))
    public void consumeUdpPacket(Message packet) throws IOException {
        consume(packet, parserService::getUDPPacketHeaderMap, MessageUtils::addUDPCommProtocol);
    }

    private void consume(Message packet, UnaryOperator<Map<String, Object>> headerBuilder,
                         Consumer<Map<String, Object>> commProtocol) throws IOException {
        // Exceptions from these three steps are not caught here and leave the listener, so the
        // whole packet fails; only the per-message steps below have a handler.
        Map<String, Object> packetMap = parserService.parse(packet.getBody());
        // The header is built before getAndRemove takes the messages out, so the header builder
        // sees the whole packet.
        Map<String, Object> headerMap = headerBuilder.apply(packetMap);
        List<Map<String, Object>> messages = parserService.getAndRemove(packetMap, MESSAGES);

        for (Map<String, Object> incomingMessageMap : messages) {
            try {
                // Header values replace message keys of the same name. putAll copies entries only,
                // so a nested header value is the same object in every message of the packet.
                incomingMessageMap.putAll(headerMap);
                commProtocol.accept(incomingMessageMap);
                // The id is set before the duplicate check, so a repeat still gets its own id;
                // MessageConsumerTest checks that a stored duplicate's id differs from the
                // original's.
                MessageUtils.setMessageIdAndMdcLogger(incomingMessageMap);
                // A duplicate is dropped here without an error, and nothing after this check runs
                // for it.
                if (!duplicateCheckService.isDuplicateMessage(incomingMessageMap)) {
                    deviceMetaDataService.addVehicleInfoBySerialNumber(incomingMessageMap);
                    messageProcessorService.process(incomingMessageMap);
                }
            } catch (Exception exception) {
                errorHandlerService.processError(incomingMessageMap, exception);
            }
        }
    }
}
