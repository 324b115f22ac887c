#!/usr/bin/env bash
# Build step run by Maven (pom.xml): fetches the Android libraries (AARs), unpacks them into target/classes,
# links the app's resources with theirs through aapt, compiles the R classes, and writes the file through
# which Robolectric finds the app's manifest and resources.
set -euo pipefail
T=target
c=1.7.4
l=2.8.7
aars="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
androidx.compose.animation:animation-core-android:$c androidx.compose.foundation:foundation-android:$c
androidx.compose.foundation:foundation-layout-android:$c androidx.compose.runtime:runtime-android:$c
androidx.compose.runtime:runtime-saveable-android:$c androidx.compose.ui:ui-android:$c
androidx.compose.ui:ui-geometry-android:$c androidx.compose.ui:ui-graphics-android:$c
androidx.compose.ui:ui-text-android:$c androidx.compose.ui:ui-unit-android:$c androidx.compose.ui:ui-util-android:$c
androidx.compose.material3:material3-android:1.3.1 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.arch.core:core-runtime:2.2.0
androidx.lifecycle:lifecycle-runtime-android:$l androidx.lifecycle:lifecycle-runtime-compose-android:$l
androidx.lifecycle:lifecycle-viewmodel-android:$l androidx.lifecycle:lifecycle-viewmodel-savedstate:$l
androidx.savedstate:savedstate:1.2.1 androidx.swiperefreshlayout:swiperefreshlayout:1.1.0
androidx.interpolator:interpolator:1.0.0 androidx.media:media:1.7.0 androidx.versionedparcelable:versionedparcelable:1.1.1
com.google.firebase:firebase-messaging:24.1.0 com.google.android.gms:play-services-basement:18.3.0
com.google.android.gms:play-services-tasks:18.1.0 com.google.android.gms:play-services-cloud-messaging:17.2.0"
# Without the dependencies that their POMs name: Maven can't resolve those together.
{
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>aar</artifactId><version>1</version><dependencies>"
    for a in $aars; do
        IFS=: read -r g n v <<<"$a"
        echo "<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type>"
        echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo "</dependencies></project>"
} >$T/aar-pom.xml
mvn -q -B -f $T/aar-pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
    -DoutputDirectory="$PWD/$T/aar"
X=$T/aar-x
G=$T/r-gen
mkdir -p $T/classes $G $X $T/test-classes/com/android/tools
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=$X/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $G -F $T/app.ap_
# androidx.core reads the lStar index under its android: name, which was dropped above.
sed -i "s/.*int ColorStateListItem_lStar =.*/&\n    public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;/" \
    $G/androidx/core/R.java
javac -nowarn -d $T/classes $(find $G -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.rallabex.a2upra
PROPS
