/*
 * Stand-in for a room's device, the Wi-Fi board that the app controls (a device is not rebuilt).
 * It keeps the state that the app's commands set and answers each command with a reply of at most
 * 20 bytes computed from that state:
 *   udp OWN_ADDRESS                 answers each datagram on port 8888 to the sender's port 8888;
 *   mqtt BROKER_URI USER PASSWORD   logs in to the broker, takes the commands on <USER>SendTopic and
 *                                   answers "RCV" and the reply on <USER>RCVTopic.
 * Run with the paho mqttv3 jar on the class path: java -cp mqttv3.jar stubs/Device.java udp 10.88.0.2
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Device {
    static final int PORT = 8888;

    String stationIp;
    String mac = "00:00:00:00:00:00";
    String router = "";
    String accessPoint = "";
    String mode = "Offline";
    boolean[] channels = new boolean[2];
    int fan = 1;

    Device(String stationIp) {
        this.stationIp = stationIp;
    }

    synchronized String answer(String command) {
        String reply;
        if (command.matches("CH[1-4]")) {
            int number = command.charAt(2) - '1';
            channels[number / 2] = number % 2 == 0;
            reply = "SW" + (number / 2 + 1) + (channels[number / 2] ? " ON" : " OFF");
        } else if (command.matches("F[1-8]")) {
            fan = command.charAt(1) - '0';
            reply = "FAN " + fan;
        } else if (command.equals("getIPSta")) {
            reply = stationIp;
        } else if (command.equals("getMacSta")) {
            reply = mac;
        } else if (command.startsWith("joinAP:")) {
            router = command.substring(7).split("\\?", 2)[0];
            reply = "JOIN " + router;
        } else if (command.startsWith("setIPSta:")) {
            stationIp = command.substring(9);
            reply = "IP " + stationIp;
        } else if (command.startsWith("setESPAP:")) {
            accessPoint = command.substring(9).split("\\?", 2)[0];
            reply = "AP " + accessPoint;
        } else if (command.matches("(Off|Rou|Int)To(Off|Rou|Int)")) {
            mode = command.endsWith("Off") ? "Offline" : command.endsWith("Rou") ? "Router" : "Internet";
            reply = "MODE " + mode;
        } else {
            reply = "ERR " + command;
        }
        return reply.length() > 20 ? reply.substring(0, 20) : reply;
    }

    void serveUdp() throws Exception {
        NetworkInterface card = NetworkInterface.getByInetAddress(InetAddress.getByName(stationIp));
        if (card != null && card.getHardwareAddress() != null) {
            StringBuilder text = new StringBuilder();
            for (byte part : card.getHardwareAddress()) {
                text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", part));
            }
            mac = text.toString();
        }
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String command = new String(packet.getData(), 0, packet.getLength());
                byte[] reply = answer(command).getBytes();
                System.out.println(packet.getAddress().getHostAddress() + " " + command + " -> " + new String(reply));
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), PORT));
            }
        }
    }

    void serveMqtt(String broker, String user, String password) throws Exception {
        MqttAsyncClient client = new MqttAsyncClient(broker, "device-" + user, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        options.setAutomaticReconnect(true);
        client.connect(options).waitForCompletion();
        client.subscribe(user + "SendTopic", 1, (topic, message) -> {
            String reply = answer(new String(message.getPayload()));
            System.out.println(topic + " " + message + " -> RCV" + reply);
            client.publish(user + "RCVTopic", ("RCV" + reply).getBytes(), 1, false);
        }).waitForCompletion();
        Thread.currentThread().join();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("udp")) {
            new Device(args[1]).serveUdp();
        } else if (args.length == 4 && args[0].equals("mqtt")) {
            new Device(InetAddress.getLocalHost().getHostAddress()).serveMqtt(args[1], args[2], args[3]);
        } else {
            System.err.println("usage: Device udp OWN_ADDRESS | Device mqtt BROKER_URI USER PASSWORD");
            System.exit(2);
        }
    }
}
