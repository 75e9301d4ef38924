#!/usr/bin/env bash
# The start: the receiver's stand-in (stubs/Receiver.java) on 443 with TLS, and the app hosted by Robolectric
# (the Launcher) with tracking.example resolving to this machine and the stand-in's certificate trusted.
# PAIRS sets the stand-in's phone id=token pairs (default bus-7=demo, link https://tracking.example/gps/demo).
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(pwd)/target/start
mkdir -p "$work"
if [ ! -f "$work/receiver.p12" ]; then
  keytool -genkeypair -keyalg EC -alias receiver -dname CN=tracking.example -ext SAN=dns:tracking.example \
    -validity 365 -keystore "$work/receiver.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias receiver -keystore "$work/receiver.p12" -storepass changeit -file "$work/receiver.crt"
  keytool -importcert -noprompt -alias tracking.example -file "$work/receiver.crt" -keystore "$work/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 tracking.example localhost\n' > "$work/hosts"
java stubs/Receiver.java 443 "$work/receiver.p12" changeit ${PAIRS:-bus-7=demo} &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dstart.args="-Djdk.net.hosts.file=$work/hosts \
-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
