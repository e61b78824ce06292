#!/bin/bash
# Unpacks the AARs that Maven copied into target/, makes R and the resource apk
# with Debian's aapt, and the cloud server stand-in's certificate for the tests.
set -e
java_home=$1
t=$PWD/target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar-main/*.aar $t/aar-test/*.aar; do
  dir=$t/aar/$(basename $aar .aar)
  rm -rf $dir && unzip -qo $aar -d $dir
  out=$t/classes
  [[ $aar == */aar-test/* ]] && out=$t/test-classes
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $out
  if [[ $aar == */aar-main/* && -n "$(ls -A $dir/res 2>/dev/null)" ]]; then
    # aapt v1 does not know the <id name="x"/> shorthand
    find $dir/res -name 'values*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S $dir/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.drabedex.mobile
END

# cloud.portal.example is this machine in the test JVM, with a certificate made here
echo "127.0.0.1 localhost cloud.portal.example" > $t/hosts
if [ ! -f $t/truststore.p12 ]; then
  keytool=$java_home/bin/keytool
  $keytool -genkeypair -alias cloud -keyalg RSA -dname CN=cloud.portal.example -ext san=dns:cloud.portal.example \
    -validity 3650 -storetype PKCS12 -keystore $t/cloud.p12 -storepass changeit
  $keytool -exportcert -alias cloud -keystore $t/cloud.p12 -storepass changeit -file $t/cloud.cer
  $keytool -importcert -noprompt -alias cloud -file $t/cloud.cer -storetype PKCS12 -keystore $t/truststore.p12 -storepass changeit
fi
