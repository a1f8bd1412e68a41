// Stand-in for the Android SDK's androidx.annotation.RecentlyNonNull, which android-all lacks.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull
{
}
