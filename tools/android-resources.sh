#!/usr/bin/env bash
# Links the app's resources with every AndroidX AAR's for Maven (there is no Gradle here).
#   1. unpacks each AAR that Maven copied to target/aar/{main,test}: its classes.jar goes into
#      target/classes (main) or target/test-classes (test-only AARs such as androidx.test:monitor);
#   2. runs Debian's aapt over src/main/res and every AAR's res/ against framework-res.apk, which
#      writes R.java for each library package (compiled) and for the app (dropped: the committed
#      R.java stays, and res/values/public.xml pins its ids);
#   3. writes the resources apk and com/android/tools/test_config.properties, through which
#      Robolectric reads them, and puts the public suffix list beside PublicSuffixes.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
suffixes=${PUBLIC_SUFFIX_LIST:-/usr/share/publicsuffix/public_suffix_list.dat}
for need in "$framework" "$suffixes"; do
    [ -f "$need" ] || { echo "missing $need: apt-get install aapt android-framework-res publicsuffix" >&2; exit 1; }
done

unpacked="$target/aar/unpacked"
gen="$target/generated-sources/r"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
    [ -d "$target/aar/$scope" ] || continue
    for aar in "$target/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ -d "$unpacked/$name" ] && continue
        mkdir -p "$unpacked/$name"
        unzip -q -o "$aar" -d "$unpacked/$name"
        into="$target/classes"
        if [ "$scope" = test ] && [ ! -f "$target/aar/main/$name.aar" ]; then into="$target/test-classes"; fi
        [ -f "$unpacked/$name/classes.jar" ] && unzip -qq -o "$unpacked/$name/classes.jar" -d "$into"
        if [ -d "$unpacked/$name/res" ] && [ -n "$(ls -A "$unpacked/$name/res")" ]; then
            # aapt 1 reads ids declared in values only as <item type="id" name="x"/>.
            find "$unpacked/$name/res" -path '*/values*/*.xml' -exec \
                sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$unpacked/$name/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res.apk is Android 10's: aapt gets the manifest without the attributes it lacks
# (Robolectric reads the real manifest).
mkdir -p "$target/aar/manifest"
sed -E 's#\s*android:dataExtractionRules="[^"]*"##' "$base/src/main/AndroidManifest.xml" \
    > "$target/aar/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/aar/manifest/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_"
rm -f "$gen/com/zenretec/amazingfastbrowsing/R.java"

mkdir -p "$target/classes/com/zenretec/amazingfastbrowsing"
cp "$suffixes" "$target/classes/com/zenretec/amazingfastbrowsing/public_suffix_list.dat"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenretec.amazingfastbrowsing
PROPS
