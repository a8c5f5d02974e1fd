# Does before Maven compiles what Android's build tools would: puts each AAR's classes on the
# class path, builds the app's resources with Debian's aapt, makes the R classes of the AARs whose
# resources are ids alone (their views tag themselves with them), and tells Robolectric where it
# all lies. The app's own R classes are committed and stay as they are.
set -e
aars=$(cd "$1" && pwd) t=$PWD/target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
ids=$t/aar-ids/values pkgs=
mkdir -p "$ids" && echo '<resources>' > "$ids/ids.xml"
for a in "$aars"/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && unzip -qo "$a" && unzip -qo classes.jar -d "$t/classes")
  if [ -s "$d/R.txt" ] && ! grep -qv '^int id ' "$d/R.txt"; then
    sed 's|^int id \(.*\) .*|<item type="id" name="\1"/>|' "$d/R.txt" >> "$ids/ids.xml"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
echo '</resources>' >> "$ids/ids.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$t/aar-ids" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  --extra-packages "${pkgs#:}" -m -J "$t/generated-sources/r"
rm -r "$t/generated-sources/r/net"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=net.fenroza.register
END
