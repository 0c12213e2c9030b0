#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml and the app's resources into target/app.apk with Debian's aapt2,
# every resource at the id that R.java gives it. Arguments: the android-all jar to link against and the
# androidx.test:monitor AAR, whose classes the tests need on their class path.
set -euo pipefail
android_jar=$1 monitor_aar=$2
out=target
rm -rf "$out/res" "$out/npm" && mkdir -p "$out/res/drawable" "$out/res/raw" "$out/npm"

# R.java's ids as aapt2's stable ids; a style's field stands for its dotted name.
awk '/static final class/ { type = $5 }
     /static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                    sub(";", "", $6); print "com.fenmedor.app:" type "/" name " = " $6 }' \
  src/main/java/com/fenmedor/app/R.java > "$out/ids.txt"

# Each npm package file that the bundler's naming rule maps onto an R field, under that field's name.
for spec in expo-router@6.0.24 @react-navigation/elements@2.9.18 @expo/vector-icons@15.1.1 \
            @expo-google-fonts/poppins@0.4.1; do
  tgz=$(npm pack --silent "$spec" --pack-destination "$out/npm" | tail -n 1)
  dir="$out/npm/${tgz%.tgz}" && mkdir -p "$dir" && tar xzf "$out/npm/$tgz" -C "$dir"
  (cd "$dir/package" && find . -type f) | while read -r file; do
    tail=$(echo "node_modules/${spec%@*}/${file#./}" | sed 's/\.[^./]*$//' | tr 'A-Z/' 'a-z_' | tr -cd 'a-z0-9_')
    if res=$(grep -oE "(drawable|raw)/[a-z0-9_]*_$tail " "$out/ids.txt"); then
      cp "$dir/package/$file" "$out/res/${res% }.${file##*.}"
    fi
  done
done

aapt2 compile --dir src/main/res -o "$out/app-res.zip"
aapt2 compile --dir "$out/res" -o "$out/package-res.zip"
aapt2 link -I "$android_jar" --manifest src/main/AndroidManifest.xml --stable-ids "$out/ids.txt" \
  -o "$out/app.apk" "$out/app-res.zip" "$out/package-res.zip"
unzip -p "$monitor_aar" classes.jar > "$out/monitor-classes.jar"
