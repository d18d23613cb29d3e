#!/usr/bin/env bash
# Stand-in for a room's device on the local network (a device is not rebuilt): runs stubs/Device.java
# in a network namespace of its own, at 10.88.0.2, joined to this host (10.88.0.1) by a veth pair,
# since the app binds port 8888 on every address of its own host. As root:
#   bash stubs/device.sh up     give the rooms 10.88.0.2 on Set IP, and "All" 10.88.0.255
#   bash stubs/device.sh down   deleting the namespace removes the pair
set -eu
ns=room-device
case "${1:-}" in
up)
    ip netns add "$ns"
    ip link add room-host type veth peer name room-device netns "$ns"
    ip addr add 10.88.0.1/24 dev room-host
    ip link set room-host up
    ip -n "$ns" addr add 10.88.0.2/24 dev room-device
    ip -n "$ns" link set room-device up
    ip -n "$ns" link set lo up
    jar=$(find ~/.m2/repository/org/eclipse/paho -name 'org.eclipse.paho.client.mqttv3-1.1.0.jar' | head -1)
    ip netns exec "$ns" java -cp "$jar" "$(dirname "$0")/Device.java" udp 10.88.0.2 > /tmp/room-device.log 2>&1 &
    echo $! > /tmp/room-device.pid
    ;;
down)
    pid=$(cat /tmp/room-device.pid)
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    ip netns del "$ns"
    ;;
*)
    echo "usage: device.sh up|down" >&2
    exit 2
    ;;
esac
