#!/usr/bin/env bash
# Makes test TLS material + a hosts file for https tests (generate-test-resources):
#   <dir>/server.p12      key pair + self-signed cert, SAN = the host names below
#   <dir>/truststore.p12  that cert only (JVM: -Djavax.net.ssl.trustStore=...)
#   <dir>/hosts           those names -> 127.0.0.1 (JVM: -Djdk.net.hosts.file=...)
# Usage: test-tls.sh <dir> <host>...
set -euo pipefail
DIR=$1; shift
mkdir -p "$DIR"
HOSTS=$(echo "127.0.0.1 localhost"; for h in "$@"; do echo "127.0.0.1 $h"; done)
# made again when the list of names changes
if [ -f "$DIR/server.p12" ] && [ -f "$DIR/truststore.p12" ] && [ "$(cat "$DIR/hosts" 2>/dev/null)" = "$HOSTS" ]; then exit 0; fi
rm -f "$DIR/server.p12" "$DIR/truststore.p12" "$DIR/server.crt"
SAN="ip:127.0.0.1,dns:localhost"
for h in "$@"; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=$1" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore "$DIR/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$DIR/server.p12" -storepass changeit -rfc -file "$DIR/server.crt"
keytool -importcert -noprompt -alias server -file "$DIR/server.crt" \
  -storetype PKCS12 -keystore "$DIR/truststore.p12" -storepass changeit
echo "$HOSTS" > "$DIR/hosts"
