#!/bin/bash
# Unpacks the AAR libraries' classes and resources, then compiles all resources with aapt.
set -e
cd "$(dirname "$0")/../target"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p classes test-classes r
for scope in aar aar-test; do
  out=classes; [ $scope = aar-test ] && out=test-classes
  [ -d $scope ] || continue
  for f in $scope/*.aar; do
    [ $scope = aar-test ] && [ -f aar/$(basename $f) ] && continue
    d=${f%.aar}
    [ -d $d ] && continue
    unzip -q -o $f classes.jar R.txt 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out
    if [ -d $d/res ]; then
      find $d/res -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -prune -exec rm -rf {} +
      find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /name="android:lStar"/d' {} +
    fi
  done
done
S=(); P=()
for d in aar/*/ aar-test/*/; do
  [ -d $d ] || continue
  [ -f $d/AndroidManifest.xml ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && S+=(-S $d/res)
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay --non-constant-id -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" -I $FW \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -F resources.ap_
# The committed src/main/java/com/norronix/app/R.java is the app's R class.
rm -f r/com/norronix/app/R.java
