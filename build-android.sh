#!/usr/bin/env bash
# Android build step, run by Maven in the initialize phase (see pom.xml):
# unpacks the support AARs' classes, compiles src/main/res with Debian's aapt keeping every id of
# the committed com/selrorel/sharing/R.java, runs aidl and writes Robolectric's test config.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T="${1:-$PWD/target}"
FW=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/com/selrorel/sharing/R.java
rm -rf $T/aar-res $T/generated-sources/r $T/public $T/r-pass1
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r $T/generated-sources/aidl $T/public/values $T/r-pass1

RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # exit 11: a classes.jar with nothing but META-INF (support-v4 only gathers the others)
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
COMMON=(-M src/main/AndroidManifest.xml -I $FW --auto-add-overlay)

# Pass 1: which resources the res dirs define, with their real (dotted) names.
aapt package -f "${COMMON[@]}" "${RES[@]}" -F $T/r-pass1/pass1.ap_
aapt dump resources $T/r-pass1/pass1.ap_ \
  | sed -n 's/.*spec resource 0x[0-9a-f]* com\.selrorel\.sharing:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' > $T/r-pass1/defined.txt

# The committed ids, kept through a public.xml for each resource both defined and named in R.java.
awk '/static final class/ {type = $5} /static final int [A-Za-z0-9_]+ = [0-9]+;/ {v = $7; sub(";", "", v); if (type != "styleable") print type, $5, v}' $R_JAVA > $T/r-pass1/committed.txt
awk 'NR == FNR {n = $2; gsub(/\./, "_", n); real[$1 " " n] = $2; next}
     ($1 " " $2) in real {
       name = real[$1 " " $2]
       if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
       printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, name, $3
     }
     BEGIN {print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"}
     END {print "</resources>"}' $T/r-pass1/defined.txt $T/r-pass1/committed.txt > $T/public/values/public.xml

# Pass 2: the resources and assets (.mp3 left uncompressed) Robolectric loads, and the libraries' R classes.
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m "${COMMON[@]}" "${RES[@]}" -S $T/public -A src/main/assets -F $T/resources.ap_ \
  -J $T/generated-sources/r ${EXTRA:+--extra-packages $EXTRA}
rm -f $T/generated-sources/r/com/selrorel/sharing/R.java

for f in src/main/aidl/com/selrorel/service/*.aidl; do
  aidl -I src/main/aidl -o $T/generated-sources/aidl "$f"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.selrorel.sharing
EOF
