#!/usr/bin/env bash
# Builds what the Android tools would: unpacks the AAR libraries that Maven copied to target/aar,
# links the app's and the libraries' resources with aapt into the resource table Robolectric reads,
# writes the libraries' R classes, and makes the update stand-in's certificate (README.md).
set -eu
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt reads no <id name="x"/>, the form that aapt2 writes in some libraries' values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.fragment's R class is the project's own (src/main/java).
    [ "$package" = androidx.fragment ] || packages+=("$package")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's R class is the project's own too: the ids it holds are pinned in res/values/public.xml.
rm -f "$target/generated-sources/r/com/valmelor/oboshesh/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valmelor.oboshesh
PROPS

# The update stand-in's key for webapp.example, and a trust store that holds its certificate; kept
# from build to build, so that a stand-in already started goes on matching it.
if [ ! -f "$target/webapp-trust.p12" ]; then
  rm -f "$target/webapp.p12" "$target/webapp.cer"
  keytool -genkeypair -keystore "$target/webapp.p12" -storepass changeit -alias webapp -keyalg RSA \
    -dname CN=webapp.example -ext SAN=dns:webapp.example,dns:localhost -validity 365 2>/dev/null
  keytool -exportcert -keystore "$target/webapp.p12" -storepass changeit -alias webapp -rfc -file "$target/webapp.cer" 2>/dev/null
  keytool -importcert -noprompt -keystore "$target/webapp-trust.p12" -storepass changeit -alias webapp \
    -file "$target/webapp.cer" 2>/dev/null
fi
