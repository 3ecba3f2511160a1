#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX and Cordova libraries that maven-dependency-plugin
# copied to target/libs into target/classes, links the app's, Capacitor's and the libraries' resources
# with Debian's aapt into target/app.ap_, writes R for the library packages, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
mkdir -p target/classes target/aar target/generated-sources/r target/test-classes/com/android/tools
for jar in target/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
for aar in target/libs/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt v1 knows no <id> tag in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
done
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I target/sdk/android-all-14-robolectric-10818077.jar -F target/app.ap_ -m -J target/generated-sources/r --non-constant-id \
    --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.startup:androidx.coordinatorlayout
# The app's own R is src/main/java/id/symevel/pos/R.java; public.xml keeps its ids
rm target/generated-sources/r/id/symevel/pos/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=id.symevel.pos
PROPS
