#!/usr/bin/env bash
# Makes the one self-signed certificate for localhost that both stand-ins serve (target/tls/), and
# the trust store that every client JVM is given. Nothing here is committed; it is made when missing.
set -e
dir="$(cd "$(dirname "$0")/.." && pwd)/target/tls"
[ -f "$dir/trust.jks" ] && exit 0
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name localhost \
    -out "$dir/server.p12" -passout pass:changeit
keytool -importcert -noprompt -alias localhost -file "$dir/cert.pem" \
    -keystore "$dir/trust.jks" -storepass changeit >/dev/null 2>&1
