#!/bin/bash
# The Android part of the Maven build (Maven puts no AAR on a class path and has no aapt step):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# runs Debian's aapt over the app's and the libraries' resources, writes R for every package,
# merges the library manifests and tells Robolectric where it all is.
# Usage: build/android.sh <target dir>
set -euo pipefail
T=$(cd "$1" && pwd)
BASE=$(cd "$(dirname "$0")/.." && pwd)
APP_PACKAGE=com.welnebex.digitalpublishingguide
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAR=$T/aar
GEN=$T/generated-sources/r
OUT=$T/android
mkdir -p "$AAR" "$GEN" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

libs=()
for file in "$T"/aars/test/*.aar; do
    name=$(basename "$file" .aar)
    dir=$AAR/$name
    if [ -f "$T/aars/main/$name.aar" ]; then classes=$T/classes; libs+=("$name"); else classes=$T/test-classes; fi
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        rm -rf "$classes/META-INF/versions" "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
        if [ -d "$dir/res" ]; then
            # What API 29's aapt v1 rejects in newer library resources
            find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
                s/[ \t]*<attr name="android:lStar"\s*\/>\n?//g;
                s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
                s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;'
            # Forward references to ids that a later view declares
            find "$dir/res" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r perl -pi -e 's/="\@id\//="\@+id\//g'
        fi
        touch "$dir/.unpacked"
    fi
done

# One aapt run over the app's res and every library's res (the first -S wins)
res_args=(-S "$BASE/src/main/res")
for name in "${libs[@]}"; do
    [ -d "$AAR/$name/res" ] && res_args+=(-S "$AAR/$name/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT" "${res_args[@]}"

# R for each library package: the names in the AAR's own R.txt, with the ids of aapt's final R.txt
for name in "${libs[@]}"; do
    dir=$AAR/$name
    [ -s "$dir/R.txt" ] || continue
    package=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")
    [ -n "$package" ] && [ "$package" != "$APP_PACKAGE" ] || continue
    perl - "$OUT/R.txt" "$dir/R.txt" "$package" "$GEN" <<'PERL'
use strict;
my ($final, $lib, $package, $gen) = @ARGV;
my %value;
open(my $f, '<', $final) or die;
while (<$f>) { chomp; my ($kind, $type, $name, $v) = split(/ /, $_, 4); $value{"$type $name"} = [$kind, $v]; }
close $f;
my %types; my %seen;
open(my $l, '<', $lib) or die;
while (<$l>) {
    chomp; my ($kind, $type, $name) = split(/ /, $_, 4);
    next if $seen{"$type $name"}++;
    my $entry = $value{"$type $name"};
    # A styleable index of an attribute aapt dropped (android:lStar) keeps the index of its twin
    if (!$entry && $type eq 'styleable' && $name =~ /^(.*)_android_(\w+)$/) { $entry = $value{"$type $1_$2"}; }
    next unless $entry;
    my ($k, $v) = @$entry;
    $types{$type} .= $k eq 'int[]' ? "        public static final int[] $name = $v;\n" : "        public static final int $name = $v;\n";
}
close $l;
my $path = "$gen/" . ($package =~ s/\./\//gr);
system('mkdir', '-p', $path);
open(my $o, '>', "$path/R.java") or die;
print $o "package $package;\n\npublic final class R {\n";
print $o "    public static final class $_ {\n$types{$_}    }\n" for sort keys %types;
print $o "}\n";
close $o;
PERL
done

# The merged manifest Robolectric reads: the app's, plus each library's permissions and components
perl - "$BASE/src/main/AndroidManifest.xml" "$APP_PACKAGE" "$OUT/AndroidManifest.xml" "${libs[@]/#/$AAR/}" <<'PERL'
use strict;
my ($app, $package, $out, @dirs) = @ARGV;
local $/; open(my $f, '<', $app) or die; my $manifest = <$f>; close $f;
my ($top, $inner) = ('', '');
my %have = map { $_ => 1 } ($manifest =~ /<uses-permission[^>]*android:name="([^"]+)"/g);
for my $dir (@dirs) {
    next unless -f "$dir/AndroidManifest.xml";
    open(my $m, '<', "$dir/AndroidManifest.xml") or die; my $lib = <$m>; close $m;
    $lib =~ s/<!--.*?-->//gs; $lib =~ s/\$\{applicationId\}/$package/g;
    for my $perm ($lib =~ /(<uses-permission\b[^>]*?\/>)/gs) {
        my ($n) = $perm =~ /android:name="([^"]+)"/; $top .= "    $perm\n" unless $have{$n}++;
    }
    $top .= "    $1\n" while $lib =~ /(<permission\b[^>]*?\/>)/gs;
    $top .= "    $1\n" while $lib =~ /(<queries>.*?<\/queries>)/gs;
    $inner .= "$1\n" if $lib =~ /<application\b[^>]*?(?<!\/)>(.*?)<\/application>/s;
}
# Providers that several libraries declare with tools:node="merge" become one, holding all their meta-data
my (%open, %body);
$inner =~ s{<provider\b([^>]*?)\s*/>}{<provider$1></provider>}gs;
$inner =~ s{<provider\b([^>]*?android:name="([^"]+)"[^>]*?)>(.*?)</provider>}{
    my $first = !exists $open{$2}; $open{$2} //= $1; $body{$2} .= $3; $first ? "<!--provider $2-->" : ""
}gse;
$inner =~ s{<!--provider ([^>]*)-->}{<provider$open{$1}>$body{$1}</provider>}g;
$manifest =~ s/(<application\b)/$top    $1/;
$manifest =~ s/(<\/application>)/$inner    $1/;
$manifest =~ s/<manifest\b/<manifest xmlns:tools="http:\/\/schemas.android.com\/tools"/ unless $manifest =~ /xmlns:tools/;
open(my $o, '>', $out) or die; print $o $manifest; close $o;
PERL

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
