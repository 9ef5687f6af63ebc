#!/usr/bin/env bash
# Android steps that Maven has no plugin for. Called by maven-antrun-plugin (generate-sources):
#   build/android.sh <project dir> <build dir> <aar list (echoproperties file)> <app package> <framework apk>
# 1. unzip every AAR dependency into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes, so kotlinc, javac and surefire all see the library classes;
# 2. aapt: compile app res + all AAR res into one resource apk (assets included), and generate
#    R.java for the app package and for every library package that has resources;
# 3. "merge" the manifest: the app's manifest plus the <activity> elements of the AAR manifests
#    (ui-test-manifest declares androidx.activity.ComponentActivity, which createComposeRule() starts);
# 4. write com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1 out=$2 aar_list=$3 pkg=$4 framework=$5
aars=$out/aar gen=$out/generated-sources/aapt apk=$out/android/resources.ap_
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$out/classes" "$out/android" "$out/test-classes/com/android/tools"

res=() packages=() n=0
while read -r ga f; do                       # ga = groupId:artifactId, f = the .aar file
  d=$aars/${ga//:/_} n=$((n + 1))
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the <id name=".."/> short form that AAR resources use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id([[:space:]])#<item type="id"\1#g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < <(sed -n 's/^\(.*\)\\:aar=\(.*\)$/\1 \2/p' "$aar_list" | sed 's/\\:/:/g' | sort)

manifest=$out/android/AndroidManifest.xml
activities=$(awk '
  s == 0 && /<activity([ \t>]|$)/ { s = 1 }
  s == 1 { print; if (/\/>/) s = 0; else if (/>/) s = 2; next }
  s == 2 { print; if (/<\/activity>/) s = 0 }' "$aars"/*/AndroidManifest.xml)
awk -v extra="$activities" '/<\/application>/ { print extra } { print }' "$base/src/main/AndroidManifest.xml" > "$manifest"

# The committed R.java is the app's R: aapt gets its ids as public.xml, and the app R that aapt writes is dropped.
pub=$out/android/public/values
mkdir -p "$pub"
awk '/static final class/ { t = $5 }
  /public static int/ { n = $4; if (t == "style") gsub(/_/, ".", n); sub(/;/, "", $6)
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, $6 }
  BEGIN { print "<resources>" } END { print "</resources>" }' "$base/src/main/java/${pkg//.//}/R.java" > "$pub/public.xml"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$base/src/main/res" -S "$out/android/public" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$apk"

rm -f "$gen/${pkg//.//}/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
echo "android.sh: $n AARs ($(( ${#res[@]} / 2 )) with res/), R classes for $pkg and ${#packages[@]} library packages"
