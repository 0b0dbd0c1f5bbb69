#!/usr/bin/env bash
# Fetches the androidx libraries from Maven Central (each by name, without transitives), runs
# Debian's aapt over the app's res and theirs into target/resources.ap_, and packs their classes
# with their R classes into target/androidx.jar, the system-scope dependency of pom.xml.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/androidx.jar ] && exit 0
out=target/libs
rm -rf $out && mkdir -p $out/classes $out/gen
for a in activity:activity:1.9.3 activity:activity-compose:1.9.3 activity:activity-ktx:1.9.3 \
  annotation:annotation-experimental:1.4.1 annotation:annotation-jvm:1.8.1:jar \
  arch.core:core-common:2.2.0:jar arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0 \
  collection:collection-jvm:1.4.4:jar collection:collection-ktx:1.4.4:jar \
  compose.animation:animation-android:1.7.6 compose.animation:animation-core-android:1.7.6 \
  compose.foundation:foundation-android:1.7.6 compose.foundation:foundation-layout-android:1.7.6 \
  compose.material:material-icons-core-android:1.6.0 compose.material:material-ripple-android:1.7.6 \
  compose.material3:material3-android:1.3.1 compose.runtime:runtime-android:1.7.6 \
  compose.runtime:runtime-saveable-android:1.7.6 compose.ui:ui-android:1.7.6 \
  compose.ui:ui-geometry-android:1.7.6 compose.ui:ui-graphics-android:1.7.6 \
  compose.ui:ui-text-android:1.7.6 compose.ui:ui-unit-android:1.7.6 compose.ui:ui-util-android:1.7.6 \
  concurrent:concurrent-futures:1.1.0:jar core:core:1.13.1 core:core-ktx:1.13.1 \
  customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 graphics:graphics-path:1.0.1 \
  interpolator:interpolator:1.0.0 lifecycle:lifecycle-common-java8:2.8.7:jar \
  lifecycle:lifecycle-common-jvm:2.8.7:jar lifecycle:lifecycle-livedata-core:2.8.7 \
  lifecycle:lifecycle-process:2.8.7 lifecycle:lifecycle-runtime-android:2.8.7 \
  lifecycle:lifecycle-runtime-compose-android:2.8.7 lifecycle:lifecycle-runtime-ktx-android:2.8.7 \
  lifecycle:lifecycle-viewmodel-android:2.8.7 lifecycle:lifecycle-viewmodel-compose-android:2.8.7 \
  lifecycle:lifecycle-viewmodel-ktx:2.8.7 lifecycle:lifecycle-viewmodel-savedstate:2.8.7 \
  profileinstaller:profileinstaller:1.3.1 savedstate:savedstate:1.2.1 savedstate:savedstate-ktx:1.2.1 \
  startup:startup-runtime:1.1.1 tracing:tracing:1.2.0 versionedparcelable:versionedparcelable:1.1.1 \
  compose.ui:ui-test-android:1.7.6 compose.ui:ui-test-junit4-android:1.7.6 test:annotation:1.0.1 \
  test:core:1.7.0 test:monitor:1.8.0 test:runner:1.7.0 test.espresso:espresso-core:3.7.0 \
  test.espresso:espresso-idling-resource:3.7.0 test.ext:junit:1.3.0 test.services:storage:1.6.0 \
  /com.google.guava:listenablefuture:1.0:jar /org.hamcrest:hamcrest-library:1.3:jar \
  /org.jetbrains.kotlinx:kotlinx-coroutines-android:1.7.3:jar \
  /org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.7.3:jar \
  /org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.7.3:jar; do
  [[ $a == /* ]] && a=${a#/} || a=androidx.$a
  [[ $a == *:jar ]] || a=$a:aar
  mvn -B -q dependency:copy -Dartifact=$a -DoutputDirectory=$out
done
res=() pkgs=()
for f in $out/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  unzip -qo "$d/classes.jar" -d $out/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name values.xml -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
for f in $out/*.jar; do unzip -qo "$f" -d $out/classes; done
# framework-res (API 29) lacks dataExtractionRules; Robolectric reads the full manifest itself.
sed /dataExtractionRules/d src/main/AndroidManifest.xml > $out/AndroidManifest.xml
aapt package -f -m -M $out/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $out/gen/net/pelvivex/browserlitesecure/R.java
javac -nowarn -d $out/classes $(find $out/gen -name R.java)
jar cf target/androidx.jar -C $out/classes .
