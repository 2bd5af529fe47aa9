/*
 * Describes the single game build that the installer expects: its package name, version, the
 * SHA-256 digest of its one signing certificate, and the three split APK files with their byte
 * lengths and SHA-256 digests.
 */
package eu.org.talmelio.installer;

final class GamePackage {

    static final String PACKAGE_NAME = "com.panzerdog.tacticool";
    static final String VERSION_NAME = "2.18.10";
    static final long VERSION_CODE = 49162000L;
    static final String SIGNER_SHA256 =
            "339a082833e2b28f98f00657cc87c0581a0f5995abd0164ab0d1e58c5001ac0e";

    static final Split[] FILES = new Split[]{
            new Split("com.panzerdog.tacticool.apk", 321335293L,
                    "3b7d637615210f3e27d838a49ecde5462d6ae0e6b046f327867fb6cf4206b1b2"),
            new Split("UnityDataAssetPack.apk", 986123905L,
                    "7151d9e4c161f4087d6e809e992ceb30f2cb3adcb2e78c5bb48c4f8444de8701"),
            new Split("config.arm64_v8a.apk", 65108366L,
                    "0c44ceaa5db6357e1bd45feed22092d6215458478110ca1bfb07494c213d12ee")
    };

    /**
     * Adds up the lengths of the splits in array order. For the listed files, 321335293 +
     * 986123905 + 65108366 = 1372567564 bytes.
     */
    static long totalBytes() {
        long total = 0;
        for (Split file : FILES) total += file.length;
        return total;
    }

    private GamePackage() {
    }

    static final class Split {
        final String filename;
        final long length;
        final String sha256;

        Split(String filename, long length, String sha256) {
            this.filename = filename;
            this.length = length;
            this.sha256 = sha256;
        }
    }
}
