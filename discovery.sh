#!/usr/bin/env bash
# Runs the node discovery inside a private network namespace, so that its UDP broadcast never
# reaches the machine's own network: a veth pair joins 10.77.0.1 (the program) and 10.77.0.2 (the
# stand-in node of stubs/, which answers the discovery, in a namespace of its own, bsn-node). A
# second pair, 10.78.0.1, that no node answers on, is listed before it, as on a host with more
# than one network.
#
#   ./discovery.sh            starts the stand-in and the program (from a copy of etc/ with
#                             demo.use.static.tcp.address=false); needs a display and the built jar
#   ./discovery.sh <command>  runs the command in the namespace instead (.ci/run runs DiscoveryTest so)
#
# Needs root (unshare, ip, and port 80 for the node's HTTP API).
set -euo pipefail
if [ -z "${BCG_NETNS:-}" ]; then
    exec unshare -n -m env BCG_NETNS=1 BCG_NODE_NETNS=bsn-node "$0" "$@"
fi
mkdir -p /run/netns
mount -t tmpfs bsn-netns /run/netns
ip netns add bsn-node
ip link add v0 type veth peer name v1 netns bsn-node
ip addr add 10.77.0.1/24 dev v0
ip -n bsn-node addr add 10.77.0.2/24 dev v1
ip link set v0 up
ip -n bsn-node link set v1 up
ip -n bsn-node link set lo up
ip link add w0 type veth peer name w1
ip addr add 10.78.0.1/24 dev w0
ip link set w0 up
ip link set w1 up
ip link set lo up
cd "$(dirname "$0")"
if [ $# -gt 0 ]; then
    exec "$@"
fi

ip netns exec bsn-node java stubs/BsnStandIn.java --bind 10.77.0.2 --discovery &
node=$!
trap 'kill $node' EXIT
run=$(mktemp -d)
cp -r etc "$run"/
mkdir "$run/logs"
sed -i 's/^demo.use.static.tcp.address=.*/demo.use.static.tcp.address=false/; s/^demo.use.tcp=.*/demo.use.tcp=true/' \
    "$run/etc/demo.properties"
jar="$PWD/target/bcg-demo-gui.jar"
cd "$run"
java -jar "$jar"
