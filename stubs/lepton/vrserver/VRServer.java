// Stand-in for the desktop 3D "VR server" that answers VR clients' UDP discovery (VR_Client): it listens on UDP
// port 27471 and answers each "echo <cdn>" with one line "<its address>:<its local host>//cdn/qs/redis/<cdn>/",
// the form VR_Client reads. Usage: VRServer <seconds>; it stops by itself after that time (or when killed).
package lepton.vrserver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class VRServer
{
    private static final int UDP_PORT = 27471;

    public static void main(String[] args) throws Exception
    {
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args[0]);
        try (DatagramSocket socket = new DatagramSocket(UDP_PORT))
        {
            System.out.println("VRServer listening on port " + UDP_PORT);
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end)
            {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                String message = new String(packet.getData(), 0, packet.getLength());
                if (!message.startsWith("echo "))
                    continue;
                // its address as the client reaches it: the one the route back to the client leaves from
                String address;
                try (DatagramSocket route = new DatagramSocket())
                {
                    route.connect(packet.getAddress(), packet.getPort());
                    address = route.getLocalAddress().getHostAddress();
                }
                byte[] answer = (address + ":" + InetAddress.getLoopbackAddress().getHostAddress()
                        + "//cdn/qs/redis/" + message.substring(5) + "/").getBytes();
                socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                System.out.println("VRServer answered " + message + " from " + packet.getAddress().getHostAddress());
            }
        }
    }
}
