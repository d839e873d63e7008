#!/bin/bash
# Unpacks every copied AAR: its classes.jar and libs/*.jar into target/classes, its res/,
# R.txt and AndroidManifest.xml into target/aar-res/<name>/ for the app's aapt step.
set -e
cd "$(dirname "$0")/target"
rm -rf classes aar-res
mkdir -p classes aar-res
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    out=aar-res/$name
    mkdir -p "$out"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$out" 2>/dev/null || true
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d classes
    done
    rm -rf "$out"/classes.jar "$out"/libs
done
