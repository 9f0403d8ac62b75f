#!/usr/bin/env bash
# Starts the stand-ins on localhost in the background: mosquitto as IoT Hub (stubs/mosquitto.conf,
# port 8883) and the cloud stand-in (stubs/cloud.properties, port 8443). Stop them with
# `bash stubs/start.sh stop`.
set -e
cd "$(dirname "$0")/.."
pids=target/stand-ins.pids
if [ "$1" = stop ]; then
    [ -f $pids ] && kill $(cat $pids) 2>/dev/null || true
    rm -f $pids
    exit 0
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mosquitto -c stubs/mosquitto.conf > target/mosquitto.log 2>&1 &
echo $! > $pids
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.CloudStandIn stubs/cloud.properties > target/cloud-stand-in.log 2>&1 &
echo $! >> $pids
for i in $(seq 50); do grep -q listening target/cloud-stand-in.log && break; sleep 0.2; done
cat target/cloud-stand-in.log
