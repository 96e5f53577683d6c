# Does for Maven what Android's build does with AARs: puts the classes of each on the class path
# (those that Robolectric brings on the tests' alone), links their resources with the app's manifest into
# target/res.apk, and compiles the R classes that aapt writes.
set -e
cd target
res= pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  case $aar in aar/monitor-* | aar/espresso-*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$dir/classes.jar" -d $out
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p r
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml --auto-add-overlay --extra-packages "${pkgs#:}" \
  $res -I /usr/share/android-framework-res/framework-res.apk -F res.apk
javac -nowarn -d classes $(find r -name R.java)
