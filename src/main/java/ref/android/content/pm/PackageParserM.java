package ref.android.content.pm;

/** PackageParser on Marshmallow: the same members as on KitKat. */
public class PackageParserM extends PackageParserK {
}
