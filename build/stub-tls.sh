#!/bin/bash
# Run by Maven in generate-test-resources. Makes the forum stand-in server's TLS key and
# certificate for the hosts in stubs/hosts (target/stub-tls.p12), and a trust store that holds
# only that certificate (target/stub-trust.p12), which the tests trust through
# javax.net.ssl.trustStore.
set -e
cd "$(dirname "$0")/.."
T=target
[ -f $T/stub-trust.p12 ] && exit 0
mkdir -p $T
san=$(awk '/^127/ && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts)
keytool -genkeypair -alias forum -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.forum.example \
  -ext "SAN=$san" -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias forum -keystore $T/stub-tls.p12 -storepass changeit -file $T/stub-tls.crt 2>/dev/null
keytool -importcert -noprompt -alias forum -file $T/stub-tls.crt -keystore $T/stub-trust.p12 \
  -storetype PKCS12 -storepass changeit 2>/dev/null
