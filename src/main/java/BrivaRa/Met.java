package BrivaRa;

/**
 * Met (thermodynamic) functions: saturation vapor pressure and mixing ratio.
 */

public class Met {

    /**
     * Saturation vapor pressure (hPa) over water at temperature T (deg C).
     */
      public static float saturationVaporPressureOverWater( float T )
      {
         // Magnus-type formula, e.g. T = 0 gives 6.1121 * 1.004, about 6.14 hPa.
         return (float)(6.1121 *
               Math.exp(17.368 * T / (238.88 + T)) * 1.004 );
      }

    /**
     * Saturation vapor pressure (hPa) over ice at temperature T (deg C).
     */
      public static float saturationVaporPressureOverIce( float T )
      {
         return (float)(6.1121 *
               Math.exp(17.966 * T / (247.15 + T)) * 1.004 );
      }

    /**
       *    Computes the mixing ratio MR (g/kg) from the dewpoint
       *    temperature (deg C) and the pressure (hPa), using the
       *    saturation vapor pressure over water at the dewpoint:
       *           MR = (622.*VPT)/(P-VPT)
       * */
      public static float mixingRatio( float Tdewpt, float Pres )
      {
         float e = saturationVaporPressureOverWater(Tdewpt);
      
         // At the dewpoint e equals the vapor pressure. If Pres is at or below e, the result is
         // infinite or negative.
         return (float)(622. * e / (Pres - e));
      }
}
