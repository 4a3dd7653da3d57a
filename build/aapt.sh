#!/usr/bin/env bash
# Hands on the AARs (target/aar, copied by maven-dependency-plugin): their classes go to
# target/classes, their resources to aapt, which makes R and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=() packages=()
for file in "$out"/aar/*.aar; do
    aar="$out/aar-unpacked/$(basename "$file" .aar)"
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*'
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is part of the sources.
        [ "$package" = androidx.cardview ] && continue
        res_args+=(-S "$aar/res")
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talnotec.scarletinventory
PROPS
