package gr.cyravio.pc1;

public final class BuildConfig
{
  public static final boolean DEBUG = false;
}
