# A device on a wireless link: answers each ICMP echo request after the delay given in seconds.
# Run it where the kernel's own echo replies are off (net.ipv4.icmp_echo_ignore_all=1).
import socket, struct, sys, time

def checksum(data):
    total = sum(struct.unpack("!%dH" % (len(data) // 2), data + b"\0" * (len(data) % 2)))
    total = (total >> 16) + (total & 0xffff)
    return ~(total + (total >> 16)) & 0xffff

sock = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_ICMP)
print("ready", flush=True)
while True:
    packet, sender = sock.recvfrom(2048)
    request = packet[(packet[0] & 15) * 4:]
    if request[0] == 8:
        time.sleep(float(sys.argv[1]))
        reply = b"\0\0\0\0" + request[4:]
        sock.sendto(reply[:2] + struct.pack("!H", checksum(reply)) + reply[4:], sender)
