#!/bin/sh
# Run by maven-antrun (generate-sources):  sh prepare-android.sh <basedir> <builddir> <kotlin.version>
#  1. explode AARs (<builddir>/aar-files/{main,test}/*.aar -> <builddir>/aars/{main,test}/<name>/)
#     and rewrite their aapt2-era res so Debian's aapt (v1, Android 10) accepts it
#  2. aapt -> <builddir>/resources.ap_ + R.java for the app and for every library package;
#     the app's own base library net.torberex.library, and the AndroidKTX stand-in in stubs/, share
#     the app's res: their R is the app's
set -eu
base=$1; out=$2; gen=$out/generated-sources/r

# --- 1 -----------------------------------------------------------------------------------
fix_res() {
  r=$1
  # qualifiers above framework-res.apk's API 29 (they use android:lStar & co.)
  find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # aapt v1 wants @+id before a plain @id/ forward reference
  find "$r" -path '*/values*' -prune -o -name '*.xml' -print | xargs -r grep -l '"@id/' |
    xargs -r sed -i 's#"@id/#"@+id/#g'
  v=$r/values/values.xml; [ -f "$v" ] || return 0
  if grep -q '<macro ' "$v"; then                                   # aapt2 <macro>: inline
    sed -n 's#.*<macro name="\([^"]*\)">\(.*\)</macro>.*#s|@macro/\1\\b|\2|g#p' "$v" > "$r.macros.sed"
    grep -rl '@macro/' "$r" | xargs sed -i -f "$r.macros.sed"
    sed -i '/<macro /d' "$v"
  fi
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
         -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
         -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
         -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' "$v"
}
for scope in main test; do
  for aar in "$out/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$out/aars/$scope/$(basename "$aar" .aar)
    [ "$d" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    if command -v unzip >/dev/null; then
      unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$d" 2>/dev/null || [ $? -eq 11 ]
    else (cd "$d" && jar xf "$aar" classes.jar AndroidManifest.xml R.txt res); fi
    [ -d "$d/res" ] && fix_res "$d/res"
    touch "$d"
  done
done

# --- 2 -----------------------------------------------------------------------------------
ap=$out/resources.ap_
if [ -f "$ap" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$out/aars/main" "$0" -newer "$ap" | head -n1)" ]; then
  echo "aapt: up to date"; exit 0
fi
set -- -S "$base/src/main/res"                       # app res first = highest priority
for d in "$out"/aars/main/*/; do [ -d "${d}res" ] && set -- "$@" -S "${d}res"; done
[ -d "$base/src/main/assets" ] && set -- "$@" -A "$base/src/main/assets"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --output-text-symbols "$out" -F "$ap.tmp" "$@"
# R class per library package, holding that library's R.txt symbols with the app's final ids
# (what AGP does; aapt's --extra-packages would copy all ~12k symbols into every package)
for d in "$out"/aars/main/*/; do
  [ -s "${d}R.txt" ] && echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1) ${d}R.txt"
done | sort > "$out/library-r.txt"
for p in $(cut -d' ' -f1 "$out/library-r.txt" | uniq); do
  f=$gen/$(echo "$p" | tr . /)/R.java; mkdir -p "${f%/R.java}"
  awk -v pkg="$p" '
    NR == FNR { k = $2 " " $3; t[k] = $1; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); v[k] = $0; next }
    { k = $2 " " $3; if (k in v && !seen[k]++) body[$2] = body[$2] "    public static final " t[k] " " $3 " = " v[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (c in body) print "  public static final class " c " {\n" body[c] "  }"
          print "}" }' "$out/R.txt" $(awk -v p="$p" '$1 == p { print $2 }' "$out/library-r.txt") > "$f"
done
for p in net.torberex.library com.lxj.androidktx; do
  f=$gen/$(echo "$p" | tr . /)/R.java; mkdir -p "${f%/R.java}"
  sed "s/^package com\.daltario\.ecg;/package $p;/" "$gen/com/daltario/ecg/R.java" > "$f"
done
mv "$ap.tmp" "$ap"
