#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path and makes R with Debian's aapt; the
# resource package it writes also holds the assets, which is where Robolectric reads them.
# Called by the pom in the initialize phase: prepare-android.sh <basedir> <target> <package>
set -euo pipefail
base=$1 target=$2 package=$3
aars=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
for f in "$aars"/*.aar; do
    d=${f%.aar}
    rm -rf "$d"
    unzip -q -o "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    case $(basename "$d") in
        com.android.support.*) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;;
    esac
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.fragment:android.support.coreui:android.support.graphics.drawable \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the app's resources, manifest and assets through this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$package
PROPS
