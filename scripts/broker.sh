#!/usr/bin/env bash
# Starts the JMS broker of the service, ActiveMQ from Debian's package activemq, on
# localhost:61616, unless a broker already answers there. It runs in the background.
set -euo pipefail

listening() { (echo > /dev/tcp/localhost/61616) 2>/dev/null; }

listening && exit 0

home=/usr/share/activemq
if [ ! -f "$home/bin/activemq.jar" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q activemq
fi

base=${TMPDIR:-/tmp}/treqs2-activemq
mkdir -p "$base"
nohup java -Dactivemq.home="$home" -Dactivemq.base="$base" -Dactivemq.data="$base/data" \
    -jar "$home/bin/activemq.jar" start "broker:(tcp://localhost:61616)?persistent=false&useJmx=false" \
    > "$base/broker.log" 2>&1 &

for _ in $(seq 60); do
    listening && exit 0
    sleep 1
done
echo "The JMS broker did not start, see $base/broker.log" >&2
exit 1
