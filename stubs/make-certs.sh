#!/usr/bin/env bash
# Demo certificates for trying the proxy with the stand-in fiscalisation service (FiskalStub.java):
# not real FINA certificates. One demo authority whose name holds "Fina" issues
#   shop.p12      the shop's application certificate (PKCS12, key and chain; OIB 12345678901),
#   serverssl.p12 the service's TLS key (subject cistest.apis-it.hr, names localhost and 127.0.0.1),
#   serverapp.p12 the service's signing key (subject fiskalcis),
# with ca.cer, serverssl.cer and serverapp.cer (X.509) beside them.
# Use: bash stubs/make-certs.sh [folder, default stubs/certs] [password, default demo123]
set -e
dir=${1:-$(dirname "$0")/certs}
pass=${2:-demo123}
mkdir -p "$dir"
cd "$dir"
rm -f ./*.p12 ./*.cer ./*.csr

kt() { local out; out=$(keytool -storetype PKCS12 -storepass "$pass" "$@" 2>&1) || { echo "$out" >&2; return 1; }; }

kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 7300 -keystore ca.p12 \
   -dname "CN=Demo Fina RDC CA, O=Fina Demo, C=HR" -ext bc:c
kt -exportcert -rfc -alias ca -keystore ca.p12 -file ca.cer

# issue ALIAS DNAME [EXT]: a key signed by the demo authority, the key alone in ALIAS.p12
issue() {
  kt -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 7300 -keystore "$1.p12" -dname "$2"
  kt -certreq -alias "$1" -keystore "$1.p12" -file "$1.csr"
  kt -gencert -alias ca -keystore ca.p12 -infile "$1.csr" -outfile "$1.cer" -rfc -validity 7300 ${3:+-ext "$3"}
  kt -importcert -noprompt -alias ca -keystore "$1.p12" -file ca.cer
  kt -importcert -alias "$1" -keystore "$1.p12" -file "$1.cer"
  kt -delete -alias ca -keystore "$1.p12"
  rm "$1.csr"
}

issue shop "CN=Demo Trgovina, O=Demo Trgovina HR12345678901, L=ZAGREB, C=HR"
issue serverssl "CN=cistest.apis-it.hr, O=Demo Servis, C=HR" "san=dns:localhost,ip:127.0.0.1"
issue serverapp "CN=fiskalcis, O=Demo Servis, C=HR"
echo "Demo certificates in $(pwd) (password $pass)"
