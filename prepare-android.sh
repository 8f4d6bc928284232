#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: Debian's aapt packages the app's resources for
# Robolectric, and the AndroidX AARs' classes and R classes go on the class path, since Maven puts
# no AAR there. Library R ids get unique values of the form 0x7f10xxxx.
set -euo pipefail
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
n=0
rm -rf target/aar-r
for aar in target/aar/*/*.aar; do
    out=target/classes; [[ $aar == */test/* ]] && out=target/test-classes
    tmp=target/aar-x; rm -rf $tmp; mkdir -p $tmp $out
    unzip -qqo "$aar" classes.jar R.txt AndroidManifest.xml -d $tmp || true
    unzip -qqo $tmp/classes.jar -d $out
    [ -s $tmp/R.txt ] || continue
    pkg=$(grep -o 'package="[^"]*"' $tmp/AndroidManifest.xml | cut -d'"' -f2)
    src=target/aar-r/${pkg//.//}/R.java
    mkdir -p "$(dirname $src)"
    sort -s -k2,2 $tmp/R.txt | awk -v pkg=$pkg -v n=$n '
        BEGIN { print "package " pkg "; public final class R {" }
        $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static int[] " $3 " = " v ";"; next }
        { print "public static int " $3 " = " ($2 == "styleable" ? $4 : 2131755008 + n++) ";" }
        END { print "}}" }' > $src
    n=$((n + $(wc -l < $tmp/R.txt)))
done
javac -nowarn -d target/classes $(find target/aar-r -name R.java)
