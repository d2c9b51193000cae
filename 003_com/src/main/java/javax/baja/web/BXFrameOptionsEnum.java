package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BXFrameOptionsEnum specifies the X-FRAME-OPTIONS.
 *
 */
public
final
class BXFrameOptionsEnum
        extends BFrozenEnum {

    //region Factory Methods

    public static BXFrameOptionsEnum make(int ordinal) {
        // Any fixed instance can supply the shared range; deny is simply the first one. The false
        // argument leaves handling of an unknown ordinal to the range.
        return (BXFrameOptionsEnum) deny.getRange().get(ordinal, false);
    }

    public static BXFrameOptionsEnum make(String tag) {
        // Looks up by tag name; the tags come from the fixed instance field names.
        return (BXFrameOptionsEnum) deny.getRange().get(tag);
    }

    //endregion Factory Methods

    //region Ordinal Constants

    public static final int DENY = 0;
    /**
     * Ordinals must stay contiguous and in step with the fixed instances below.
     */
    public static final int SAMEORIGIN = 1;
    /**
     * The any value has no matching standard X-Frame-Options directive.
     */
    public static final int ANY = 2;

    //endregion Ordinal Constants

    //region Fixed Instances

    public static final BXFrameOptionsEnum deny = new BXFrameOptionsEnum(DENY);
    /**
     * Instances are created here only; the private constructor stops any others being made.
     */
    public static final BXFrameOptionsEnum sameorigin = new BXFrameOptionsEnum(SAMEORIGIN);
    public static final BXFrameOptionsEnum any = new BXFrameOptionsEnum(ANY);

    /**
     * The default is sameorigin rather than deny, so framing by same-origin pages is allowed out
     * of the box.
     */
    public static final BXFrameOptionsEnum DEFAULT = sameorigin;

    //endregion Fixed Instances

    //region Type

    @Override
    public Type getType() { return TYPE; }
    /**
     * Loaded once when the class initializes and shared by every instance of this enum.
     */
    public static final Type TYPE = Sys.loadType(BXFrameOptionsEnum.class);

    //endregion Type

    //region Constructor

    private BXFrameOptionsEnum(int ordinal) { super(ordinal); }

    //endregion Constructor
}
