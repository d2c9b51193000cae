package javax.baja.web;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * The WebStartConfig contains configuration properties for WebStart.
 */
@NiagaraSlots(properties = {
/*
 Enable or disable WebStart 
 */
@NiagaraProperty(name = "webStartEnabled", type = "boolean", defaultValue = "true"),
/*
 Title used for the WebStart application  
 */
@NiagaraProperty(name = "appTitle", type = "BFormat", defaultValue = "BFormat.make(\"%station% - %server%\")"),
/*
 specifies whether or not to create a shortcut on the Windows start menu  
 */
@NiagaraProperty(name = "createStartMenuShortcut", type = "boolean", defaultValue = "false"),
/*
 specifies whether or not to create a shortcut on the Windows desktop  
 */
@NiagaraProperty(name = "createDesktopShortcut", type = "boolean", defaultValue = "false"),
/*
 Name of the folder under the Windows start menu to create the shortcut 
 */
@NiagaraProperty(name = "shortcutFolderName", type = "BFormat", defaultValue = "BFormat.make(\"%app%\")")})
public class BWebStartConfig
        extends BStruct {

    ////////////////////////////////////////////////////////////////
    // Property: webStartEnabled
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code webStartEnabled} property.
     * Enable or disable WebStart 
     * @see javax.baja.web.BWebStartConfig#getWebStartEnabled
     * @see javax.baja.web.BWebStartConfig#setWebStartEnabled
     */
    public static final Property webStartEnabled = newProperty(0, true, null);

    /**
     * Get the {@code webStartEnabled} property.
     * Enable or disable WebStart 
     * @see javax.baja.web.BWebStartConfig#webStartEnabled
     */
    public boolean getWebStartEnabled() {
        // Reads the stored slot value; the default is true, so a freshly created config has
        // WebStart enabled until this is explicitly cleared.
        return getBoolean(webStartEnabled);
    }

    /**
     * Set the {@code webStartEnabled} property.
     * Enable or disable WebStart 
     * @see javax.baja.web.BWebStartConfig#webStartEnabled
     */
    public void setWebStartEnabled(boolean v) {
        // The null context means the change goes through the normal slot-set path with no extra
        // context attached.
        setBoolean(webStartEnabled, v, null);
    }

    ////////////////////////////////////////////////////////////////
    // Property: appTitle
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code appTitle} property.
     * Title used for the WebStart application  
     * @see javax.baja.web.BWebStartConfig#getAppTitle
     * @see javax.baja.web.BWebStartConfig#setAppTitle
     */
    public static final Property appTitle = newProperty(0, BFormat.make("%station% - %server%"), null);

    /**
     * Get the {@code appTitle} property.
     * Title used for the WebStart application  
     * @see javax.baja.web.BWebStartConfig#appTitle
     */
    public BFormat getAppTitle() {
        // The cast holds because the slot is declared with a BFormat default; the value is a
        // format pattern, not yet resolved text.
        return (BFormat) get(appTitle);
    }

    /**
     * Set the {@code appTitle} property.
     * Title used for the WebStart application  
     * @see javax.baja.web.BWebStartConfig#appTitle
     */
    public void setAppTitle(BFormat v) {
        set(appTitle, v, null);
    }

    ////////////////////////////////////////////////////////////////
    // Property: createStartMenuShortcut
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code createStartMenuShortcut} property.
     * specifies whether or not to create a shortcut on the Windows start menu  
     * @see javax.baja.web.BWebStartConfig#getCreateStartMenuShortcut
     * @see javax.baja.web.BWebStartConfig#setCreateStartMenuShortcut
     */
    public static final Property createStartMenuShortcut = newProperty(0, false, null);

    /**
     * Get the {@code createStartMenuShortcut} property.
     * specifies whether or not to create a shortcut on the Windows start menu  
     * @see javax.baja.web.BWebStartConfig#createStartMenuShortcut
     */
    public boolean getCreateStartMenuShortcut() {
        // Defaults to false, so no start menu shortcut is requested unless this is turned on.
        return getBoolean(createStartMenuShortcut);
    }

    /**
     * Set the {@code createStartMenuShortcut} property.
     * specifies whether or not to create a shortcut on the Windows start menu  
     * @see javax.baja.web.BWebStartConfig#createStartMenuShortcut
     */
    public void setCreateStartMenuShortcut(boolean v) {
        // This only records the setting; the shortcutFolderName slot names the start menu folder
        // used when it is true.
        setBoolean(createStartMenuShortcut, v, null);
    }

    ////////////////////////////////////////////////////////////////
    // Property: createDesktopShortcut
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code createDesktopShortcut} property.
     * specifies whether or not to create a shortcut on the Windows desktop  
     * @see javax.baja.web.BWebStartConfig#getCreateDesktopShortcut
     * @see javax.baja.web.BWebStartConfig#setCreateDesktopShortcut
     */
    public static final Property createDesktopShortcut = newProperty(0, false, null);

    /**
     * Get the {@code createDesktopShortcut} property.
     * specifies whether or not to create a shortcut on the Windows desktop  
     * @see javax.baja.web.BWebStartConfig#createDesktopShortcut
     */
    public boolean getCreateDesktopShortcut() {
        // Defaults to false, independent of the start menu flag; both, either or neither may be
        // set.
        return getBoolean(createDesktopShortcut);
    }

    /**
     * Set the {@code createDesktopShortcut} property.
     * specifies whether or not to create a shortcut on the Windows desktop  
     * @see javax.baja.web.BWebStartConfig#createDesktopShortcut
     */
    public void setCreateDesktopShortcut(boolean v) {
        // Stored through the generic boolean slot setter with no context, like the other flags in
        // this struct.
        setBoolean(createDesktopShortcut, v, null);
    }

    ////////////////////////////////////////////////////////////////
    // Property: shortcutFolderName
    ////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code shortcutFolderName} property.
     * Name of the folder under the Windows start menu to create the shortcut 
     * @see javax.baja.web.BWebStartConfig#getShortcutFolderName
     * @see javax.baja.web.BWebStartConfig#setShortcutFolderName
     */
    public static final Property shortcutFolderName = newProperty(0, BFormat.make("%app%"), null);

    /**
     * Get the {@code shortcutFolderName} property.
     * Name of the folder under the Windows start menu to create the shortcut 
     * @see javax.baja.web.BWebStartConfig#shortcutFolderName
     */
    public BFormat getShortcutFolderName() {
        // The default pattern "%app%" is a single placeholder, so by default the folder name comes
        // entirely from whatever that token resolves to.
        return (BFormat) get(shortcutFolderName);
    }

    /**
     * Set the {@code shortcutFolderName} property.
     * Name of the folder under the Windows start menu to create the shortcut 
     * @see javax.baja.web.BWebStartConfig#shortcutFolderName
     */
    public void setShortcutFolderName(BFormat v) {
        set(shortcutFolderName, v, null);
    }

    //region Type
    @Override
    public Type getType() { return TYPE; }
    // Loaded once when the class initializes; the property slots above are declared before it so
    // they are in place when the type is built.
    public static final Type TYPE = Sys.loadType(BWebStartConfig.class);
    //endregion Type

}
