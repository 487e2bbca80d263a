#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, links the app's and their resources with
# Debian's aapt (R.java for the app and each library, and the resource apk Robolectric loads), and
# compiles the R classes. Run by the pom from the project's root.
set -e
T=target
rm -rf $T/aar $T/aar-classes $T/gen-r $T/r-classes
mkdir -p $T/aar $T/aar-classes $T/gen-r $T/r-classes
S=""
P=""
for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/aar-classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
    -J $T/gen-r -F $T/res.apk --extra-packages "${P#:}"
javac -nowarn --release 8 -d $T/r-classes $(find $T/gen-r -name R.java)
