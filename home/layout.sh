#!/usr/bin/env bash
# Lays out the runtime home and a user home beside it, as the boot path reads them:
#   <target>/home/modules/<name>.jar              each part's jar (name from its module.xml), signed with a local code-signing certificate
#   <target>/home/lib/                             the outside jars (the start puts them on the class path)
#   <target>/home/security/truststore.p12          the system trust store: the signing root
#   <target>/home/security/policy/java.security    signed with the user home's key ring
#   <target>/home/security/policy/java.policy      signed with the user home's key ring
#   <target>/home/defaults/system.properties
#   <target>/home/defaults/*.xml                   the core's databases (units, time zones), shipped in baja.jar under defaults/
#   <target>/user/security/.km, .kr                the key ring, made by "nre -km"
#   <target>/user/stations/<name>/                 the shipped stations (stations/ beside this script)
# The signing keys are made anew on each build, in <target>/signing, under a random password.
#
# usage: layout.sh <target dir> <class path: the part jars and the outside jars>
set -euo pipefail

target=$1
IFS=: read -ra jars <<< "$2"
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
home=$target/home
user=$target/user
keys=$target/signing

rm -rf "$home" "$user" "$keys"
mkdir -p "$home/modules" "$home/lib" "$home/defaults" "$home/security/policy" "$keys"

# Signing keys: a root CA and a code-signing certificate issued by it.
export STOREPASS=$(head -c 24 /dev/urandom | base64)
kt() { keytool -keystore "$keys/signing.p12" -storetype PKCS12 -storepass:env STOREPASS "$@"; }
kt -genkeypair -alias root -keyalg EC -groupname secp256r1 -validity 3650 \
   -dname "CN=Local Module Signing Root" -ext bc:c
kt -genkeypair -alias signer -keyalg EC -groupname secp256r1 -validity 3650 \
   -dname "CN=Local Module Signer"
kt -certreq -alias signer \
  | kt -gencert -alias root -validity 3650 -rfc \
       -ext ku:c=digitalSignature -ext eku:c=codeSigning > "$keys/signer.pem"
kt -importcert -alias signer -file "$keys/signer.pem"
kt -exportcert -alias root -rfc -file "$keys/root.pem"

# The system trust store holds the root; its certificates are read without a password.
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias root -file "$keys/root.pem" \
  -keystore "$home/security/truststore.p12" -storetype PKCS12 -storepass:env STOREPASS

# The part jars go to modules/ as <name>.jar, the part name of their META-INF/module.xml (the
# registry reads a part's name back from its file name), signed; every other jar goes to lib/.
for jar in "${jars[@]}"; do
  [[ $jar == *.jar ]] || continue
  case $jar in
    */target/*|*/com/tridium/*)
      head=$(unzip -p "$jar" META-INF/module.xml 2>/dev/null | tr '\n\t' '  ' \
             | grep -o '<[A-Za-z][^>]*>' | head -1 || true)
      name=$(sed -n 's/.*[[:space:]]name="\([^"]*\)".*/\1/p' <<< "$head")
      profile=$(sed -n 's/.*[[:space:]]runtimeProfile="\([^"]*\)".*/\1/p' <<< "$head")
      if [[ -z $name || -z $profile ]]; then
        echo "WARNING: $(basename "$jar") has no META-INF/module.xml with a name and a runtimeProfile: not laid out" >&2
        continue
      fi
      cp "$jar" "$home/modules/$name.jar"
      jarsigner -keystore "$keys/signing.p12" -storetype PKCS12 -storepass:env STOREPASS \
        "$home/modules/$name.jar" signer > /dev/null
      ;;
    *)
      cp "$jar" "$home/lib/"
      ;;
  esac
done
[[ -f $home/modules/baja.jar ]] || { echo "ERROR: no baja.jar laid out" >&2; exit 1; }

cp "$here/system.properties" "$home/defaults/"
unzip -q -o "$home/modules/baja.jar" 'defaults/*' -d "$home"
mkdir -p "$user/stations"
cp -r "$here/stations/." "$user/stations/"
cp "$here/java.security" "$here/java.policy" "$home/security/policy/"

# The key ring of the user home, then the policy files signed with it.
"$here/../nre" -km "$user/security" .km
sign() { java -cp "$home/modules/baja.jar" com.tridium.nre.security.TextFileSignatureVerifier "$@" "$user/security" .km; }
sign "$home/security/policy/java.security" SECURITY
sign "$home/security/policy/java.policy" POLICY
