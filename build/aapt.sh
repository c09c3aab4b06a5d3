#!/usr/bin/env bash
# Unpacks the AARs (classes onto the class path, res/ for aapt) and makes R.java and the
# resource package with Debian's aapt; writes the test_config.properties Robolectric reads.
set -e
build=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$build/classes" "$build/test-aar-classes" "$build/aar" "$build/generated-sources/aapt" "$build/test-config/com/android/tools"
res_args=(); packages=()
for aar in "$build"/aar-files/*.aar; do
    name=$(basename "$aar" .aar); dir="$build/aar/$name"
    if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir/AndroidManifest.xml"
        # the test runner's own AARs go onto the test class path only (not into test-classes, which surefire scans)
        case "$name" in androidx.test*|monitor-*) out="$build/test-aar-classes";; *) out="$build/classes";; esac
        # an empty jar makes unzip answer 1, a warning
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? -eq 1 ]; }
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# assets: the database the app copies on first start, made from its schema text
rm -rf "$build/assets"; mkdir -p "$build/assets"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1], encoding="utf-8").read()); db.commit(); db.close()' \
    "$root/src/main/assets-src/cynodor.sql" "$build/assets/cynodor.db"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$build/assets" -I "$framework" -J "$build/generated-sources/aapt" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.cynodor
PROPS
