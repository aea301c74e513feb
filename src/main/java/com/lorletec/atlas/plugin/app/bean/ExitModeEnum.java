/*
 * Maps each exit mode to an int code and back; int2Enum scans values() linearly and returns null
 * for an unknown code.
 */
package com.lorletec.atlas.plugin.app.bean;

public enum ExitModeEnum
{
    ExitModeNormal(1),
    ExitModeToHome(2);

    private final int mode;
    ExitModeEnum(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return this.mode;
    }

    public static ExitModeEnum int2Enum(int mode)
    {
        for (ExitModeEnum em : values())
        {
            if (em.mode == mode)
            {
                return em;
            }
        }
        return null;
    }
}
