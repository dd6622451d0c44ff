#!/bin/bash
# Makes the stand-ins' TLS material at build time (not committed): a local CA certificate that
# covers every name in stubs/hosts, in server.p12 for the listener and trust.p12 for the clients.
set -e
out=$1; mkdir -p "$out"
[ "$out/trust.p12" -nt "$(dirname "$0")/hosts" ] && exit 0
rm -f "$out/server.p12" "$out/trust.p12" "$out/ca.cer"
san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$(dirname "$0")/hosts")
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Belvozo stand-ins" \
	-ext "SAN=$san" -ext "BC:critical=ca:true" -keystore "$out/server.p12" -storetype PKCS12 \
	-storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass changeit -file "$out/ca.cer"
keytool -importcert -noprompt -alias stubs -file "$out/ca.cer" -keystore "$out/trust.p12" \
	-storetype PKCS12 -storepass changeit
