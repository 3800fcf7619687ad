#!/usr/bin/env bash
# Android resources for the Maven build (pom.xml runs this in generate-sources, after the
# dependency plugin copied the AARs to target/aar). aapt v1 links src/main/res with each
# AAR's res/ into target/app.ap_ and writes the libraries' R classes; the app's own R.java is
# committed with fixed ids (res/values/public.xml pins them). Each AAR's classes go on
# target/classes, and Robolectric is told where the resources and manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-sources/r $T/attrs
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/attrs/res/values

res=()
packages=()
for aar in $T/aar/*.aar; do
    dir=$T/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses <id name="x"/> in a library's values
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Framework attributes newer than the framework-res.apk that Debian ships (API 29), at their ids.
cat > $T/attrs/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > $T/attrs/res/values/attrs.xml <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <attr name="lStar" format="float" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M $T/attrs/AndroidManifest.xml -S $T/attrs/res -F $T/attrs/attrs.apk

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/attrs/attrs.apk \
    -S src/main/res "${res[@]}" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/app.ap_
rm $T/generated-sources/r/com/daltavan/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.daltavan.app
PROPS
