#!/usr/bin/env bash
# Fetches the AndroidX AARs, unpacks their classes into target/classes and links all resources with
# aapt into target/baki.ap_ (Robolectric reads it) and an R class per library.
set -e
cd "$(dirname "$0")"
A=target/aar; mkdir -p $A target/classes target/gen; S=(); P=()
for x in androidx.activity:activity{,-compose,-ktx}:1.9.3 androidx.annotation:annotation-experimental:1.4.1 \
  androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0 androidx.compose.animation:animation{,-core}-android:1.7.6 \
  androidx.compose.foundation:foundation{,-layout}-android:1.7.6 androidx.compose.material:material-{icons-core,ripple}-android:1.7.6 \
  androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime{,-saveable}-android:1.7.6 \
  androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.6 androidx.core:core{,-ktx}:1.13.1 \
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 \
  androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-{livedata-core,viewmodel-savedstate}:2.8.7 \
  androidx.lifecycle:lifecycle-{runtime,runtime-compose,runtime-ktx,viewmodel,viewmodel-compose}-android:2.8.7 \
  androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate{,-ktx}:1.2.1 androidx.startup:startup-runtime:1.1.1 \
  androidx.tracing:tracing:1.0.0 androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.test:monitor:1.8.0; do
  IFS=: read g a v <<< "$x"; d=$A/$a
  if [ ! -d $d ]; then
    [ -f $A/$a.aar ] || mvn -q dependency:copy -Dartifact=$x:aar -DoutputDirectory=$A -Dmdep.stripVersion=true
    unzip -qo $A/$a.aar -d $d
    [ ! -f $d/res/values/values.xml ] || sed -i -E 's/<id name=("[^"]*")\/>/<item type="id" name=\1\/>/g; /android:lStar/d' $d/res/values/values.xml
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  fi
  [ ! -d $d/res ] || S+=(-S $d/res)
  [ ! -s $d/R.txt ] || P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" -J target/gen -F target/baki.ap_
rm target/gen/com/symeto/baki/R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
