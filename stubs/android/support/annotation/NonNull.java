package android.support.annotation;

/** Stand-in for the Android support library's annotation (no registry here serves it). */
public @interface NonNull {
}
