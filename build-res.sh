# Unpacks the AARs onto the class path and compiles res/ and assets/ with Debian's aapt (R.java + resources.ap_).
set -e
T=${1:-target}; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=""; P=""
for f in $T/aar/*.aar; do n=$(basename $f .aar); d=$T/aar-x/$n; mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/generated-sources/r -F $T/resources.ap_
