/*
 * Maps the app's package name to a config string for the requested environment. The package name
 * bytes are scrambled in place by DataCodec with the fixed seed, Base64-encoded, and compared with
 * the keys of the map from EncodedStringHolder. Production returns the key half of an exact match.
 * Pre-production first applies a release-build check, then matches decoded keys as prefixes, and
 * otherwise falls back to an embedded default. An empty package name, any exception, or an
 * unhandled environment yields null.
 */
package com.tm.config;

import android.content.Context;
import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.network.SystemInfo;
import com.ixvoza.netperform.NetPerformContext;

import java.util.LinkedHashMap;

class ConfigKeyResolver {

    /**
     * The same seed is used to encode the package name and to decode map keys in decodeKey.
     */
    private final long                                                   secretKey;
    private final LinkedHashMap<String, EncodedStringHolder.ValuePair>   keyMap;

    ConfigKeyResolver() {
        secretKey = 4549173055460286868L;
        keyMap    = new EncodedStringHolder().entries();
    }

    String resolveKey(Context context, NetPerformContext.NetPerformEnvironment environment) {
        try {
            final String packageName = context.getApplicationContext().getPackageName();
            if (packageName == null || packageName.length() == 0) {
                return null;
            }

            // Environments other than PRODUCTION and PRE_PRODUCTION fall through to the null
            // return.
            switch (environment) {
                case PRODUCTION: return resolveProductionKey(packageName);
                case PRE_PRODUCTION: return resolvePreProductionKey(context, packageName);
            }

        } catch (Exception ignored) { }

        return null;
    }

    private String resolveProductionKey(String packageName) {
        final byte[] bytes = packageName.getBytes();
        DataCodec.scrambleInPlace(bytes, secretKey);
        final String key = new String(Base64.encode(bytes, Base64.NO_WRAP));

        // Only an exact match on the encoded name counts; no match gives null, which the loader
        // treats as no config.
        for (final String k : keyMap.keySet()) {
            if (key.equals(k)) {
                return keyMap.get(k).getKey();
            }
        }

        return null;
    }

    private String resolvePreProductionKey(Context context, String packageName) {
        final byte[] bytes = packageName.getBytes();
        DataCodec.scrambleInPlace(bytes, secretKey);
        final String key = new String(Base64.encode(bytes, Base64.NO_WRAP));
        // In a non-debuggable build, a package whose encoded name is an exact map key gets null
        // here. Debuggable builds skip this check and go straight to the prefix search.
        final boolean release = !SystemInfo.isDebuggable(context);

        if (release) {
            for (final String k : keyMap.keySet()) {
                if (key.equals(k)) {
                    return null;
                }
            }
        }

        // Keys are visited in LinkedHashMap insertion order, and the first decoded key that the
        // package name starts with wins, so entry order matters when prefixes overlap. A match
        // returns the value half of the pair, not the key half used for production.
        for (final String k : keyMap.keySet()) {
            final String s = decodeKey(k);
            if (packageName.startsWith(s)) {
                return keyMap.get(k).getValue();
            }
        }

        // Returned when no prefix matches; ConfigLoader parses it like any other resolved config
        // string.
        return "AAEAA9FeThqiTR2/3EdIrnNecx7aNKKlb6N7rK8J1Sspz6AiDfLKGJReTWzLWb+SPiFPVqBiQige0qmnIm1W3H19XysaBnmOB6e4P4xM5lJL542MvZgCkqyH3mtBFdOs1FhTQbNZQldPxfXn/fjpGtEbxfb+OXPxfmevYT7MhLJlAu0eORekoFWYUMqfnwj9uPtc2bRueODYsyOqup2mqRtoTaArfCg9cRzDQmx+jXMDk6FedbuoQtcCokXqXKbcTpjCByNw7CQ9YjYRsaNZItIVEtMWyCBA1Jx7WLyEg0BwZWY1mXexH6UYZfarJ9lbGMm+bXnymW9I/y0QeEd8l9wKMivyKCi29/AOV3tLv+d5UQJ7GhhPSre1W2mxrBUX18pJHs00K7OuM+U8Anvp6RJwyO77PVNyWT9fvMajIcf3jdCJNaRyzqs3OZ3dUv7nn2AheksdK82H3bS0d9kgMdvHnQ/waJOY8idC8k1hQJ8Vuh1B444mg9U8ArblehwJ0nFZ380mWNXbnQ7rKP2pUX2FuT1oMupzJdjsjKNyCbfXHM9NOQfWNqoZvaBG0ptHPYDNzz7zf4CmjEL4b1aik+BPg6UlDguiLUBi/LNa43HaEk33lnxRPTdbDrSNZL2WMwg1RfAOhwjDvIzw4MTVwx3nNBc5QiyHkRuRn8ZOdEJM8W8mwDiSvm9jwz3gjvvsKJ1IIE4y8HAFtFIuRBjWfDR8qJSBKvMsuf2KDkluoj7GGNZxaT4C/5SfqSSwdR54jspvmDlzQq/QtTaoPamJTWYkp2i6TuWMreKYoh7huOz9/UOZh7H7nivuIGKaNGD3H0b2BecIwrkUDkgv5hYid0BQ3dZKVJIlzxaJa/nCglbI6pjGpFjE1oPNswbzDSSEUyP+O3Bf8bMdM2ItOT4cer9UewPBxq3AUDoaIhMKpwvNgp+fKtPi5u9vJtuTo3CYr+j/i8QLeWoGdCaSfTSaEkun1RLRlFQhlXcbtZtXhl+PSBjcNZy45WC39zr65K7Mp/Tt/FtxWIoCAT8gDBy/DokR0IrLC+t2HSMqyhyfkDusPzzc0U8a05/TQwS3/cjRjR/UcoIBQasxZcykzAjpV+nKLIglAUSy5GOBRs3gIDSzUzJe3PzFlgsZ6UhTvHBfr24WXR2mNfabWVB+MvM54xa2cRuvlsXnUoa6N+/7YSd+8TJXZjrZ6F0aNJU7zM2yITocy+Dxg21V4CgrLiUi601URPvzogNsIlNp7Ta4/+UNbrLDos3pjXo+vn8etLQamm+hF3hFBIWy2uoJotQAMudsZR9ZnwsgqUUgGNWDFhDwffsTRRaBWYOj+Ki2RMxC6FHC76BW76t1wJUeqOXahb1HVFRd5wKoPL8hqh+T38ewe0mBImSg86A7gjCf0SJ8jOH4QPJBBgwAqSyAYgR/H5F2wtMKkvtVymlD21w5wHtH1kTxrrdwTUbl3vRHNhx9j8z+AcCMGvnoyUzViPpYJcFPD2FNlO//TkWAX9VJa1dczMhpoqBgEy6jMHrDpl87oeaoPdEuBQccuOUr5In+lsD9Vq67TclGxW8XiIv9tCfnnorJzooGl4ByrqZTfapFJZd6P5NcEjtbEBuxM9q2HkKsRO61G4CIs2umbQas/ryD4u27BN0STc/mPNu6jm8rQ30fRle/+iLS5S0zWnaLJNBeYmjemwQOVMareIf8VZP7ICNKZWzNQyaOjnPDSp7rejjHPR5LbZWib8fSzBbT6k/+bPpHQeWSd939R1dWrKseoNioreCf8IFINrV9dD8b1SL0bUg8RsA7y8fz8JuIvsYDPou14tD0IS3G6UVEr40B/HFDLyjpQq2tYTn2TEtTdeOWnZIvQI2WqIXBmo5Q3ToS4WZquNr+DRAHR0ycGv3TpzYUVUqXsUTYRxIKgjTpc+1j9g==";
    }

    /**
     * Base64-decodes a map key and runs the same scramble with secretKey to get the text used as a
     * package-name prefix.
     */
    private String decodeKey(String key) {
        final byte[] bytes = Base64.decode(key, Base64.NO_WRAP);
        DataCodec.scrambleInPlace(bytes, secretKey);
        return new String(bytes);
    }
}
