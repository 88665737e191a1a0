#!/bin/sh
# Run by Maven: unpacks each AAR's classes into target/classes and links the resources into
# target/res.apk, with R.java's numbers pinned in a generated public.xml.
set -e
mkdir -p target/aar target/classes && cd target
rm -rf res && cp -r ../src/main/res res
for a in "$@"; do unzip -oq "$a" classes.jar -d aar && unzip -oq aar/classes.jar -d classes; done
awk 'BEGIN { print "<resources>" } / class [a-z]+ / { t = $5 } / = 0x/ { sub(";", "", $6)
  print "<public type=\"" t "\" name=\"" $4 "\" id=\"" $6 "\"/>"
  if (t == "id") print "<item type=\"id\" name=\"" $4 "\"/>" } END { print "</resources>" }' \
  ../src/main/java/org/melrato/batteryalert/R.java > res/values/public.xml
aapt package -f -M ../src/main/AndroidManifest.xml -S res \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk
