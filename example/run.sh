#!/usr/bin/env bash
# Runs the example against the stand-ins; start them first with `bash stubs/start.sh`.
set -e
cd "$(dirname "$0")/.."
exec java -Djavax.net.ssl.trustStore=target/tls/trust.jks -Djavax.net.ssl.trustStorePassword=changeit -Dorg.slf4j.simpleLogger.defaultLogLevel=warn \
    -cp "example:target/test-classes:target/classes:$(cat target/classpath.txt)" SentienceExample
