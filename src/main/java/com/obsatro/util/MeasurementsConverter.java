package com.obsatro.util;

/**
 * Basic measurements converter and constants
 */

public class MeasurementsConverter {
    
    // metric distance units
    public final static double MM_TO_CM = 0.1;
    public final static double INCHES_TO_MM = 25.4;
    
    // imperial distance units
    public static final double MILES_IN_KILOMETER = 0.6214;  //[kilometers] * 0.6214 = [miles] 
    public static final double FEETS_IN_METER = 3.2808;      //[meters] * 3.2808 = [feet] 
    
    // metric weight units
    public static final double GRAM_TO_KILOGRAM = 0.001;   //Conversion rate relative to gram
    public static final double POUNDS_IN_KILOGRAM = 2.20; 
    
    // imperial weight units
    public static final double GRAM_TO_LBS =  0.00220462248; 

    // height units
    public final static double INCHES_IN_CM = 2.54;
    public final static int INCHES_IN_FEET = 12;

    public final static double MM_TO_INCHES = 0.03937;  //[mm] * 0.03937 = [inch] 

    /**
     * Converts height in feets & inches to centimetres
     * 
     * @param feets Height in feets.
     * @param inches Height in inches.
     * @return Height in cm.
     */
    public static double convertFromFeetToCm(int feets, int inches) {
        // Feet are folded into inches in int arithmetic before scaling. For example, 5 ft 10 in
        // gives (60 + 10) * 2.54 = 177.8 cm.
        double heightInCm = ((feets * INCHES_IN_FEET) + inches) * INCHES_IN_CM;
        return heightInCm;
    }
    
    /**
     * Converts weight in pounds to kilograms
     *  
     * @param weightPounds Weight in pounds.
     * @return Weight in kg.
     */
    public static double convertFromPoundsToKg(double weightPounds) {
        // This uses the rounded 2.20 factor, so 220 lb gives exactly 100 kg.
        // convertPoundsToGrams(220) / 1000 gives about 99.79 kg instead.
        double weightInKg = (weightPounds / POUNDS_IN_KILOGRAM);
        return weightInKg;
    }
    
    /**
     * Converts weight in pounds to grams
     *  
     * @param weightPounds Weight in pounds.
     * @return Weight in grams.
     */
    public static double convertPoundsToGrams(double weightPounds) {
        // This divides by grams-to-pounds, so 1 lb gives about 453.59 g.
        double weightInGram = (weightPounds / GRAM_TO_LBS);
        return weightInGram;
    }
    
    /**
     * Converts weight in kilograms to grams
     *  
     * @param weightKgs Weight in kilograms.
     * @return Weight in grams.
     */
    public static double convertKgsToGrams(double weightKgs) {
        // This divides by 0.001 rather than multiplying by 1000. Results can carry tiny
        // floating-point error, for example 2.5 kg gives about 2500 g.
        double weightInGram = weightKgs / GRAM_TO_KILOGRAM;
        return weightInGram;
    }
    
    /**
     * Converts weight in grams to pounds.
     *  
     * @param weightGram Weight in grams.
     * @return Weight in pounds.
     */
    public static double convertGramsToPounds(double weightGram) {
        double weightInPounds = GRAM_TO_LBS * weightGram;
        return weightInPounds;
    }
    
    /**
     * Converts weight in grams to kilograms.
     *  
     * @param weightGram Weight in grams.
     * @return Weight in kg.
     */
    public static double convertGramsToKgs(double weightGram) {
        double weightInKgs = GRAM_TO_KILOGRAM * weightGram;
        return weightInKgs;
    }
   
    /**
     * Converts millimetres to centimetres.
     * @param mm Milimeters to be converted
     * @return Converted value in cm.
     */
    public static double convertMmToCm(double mm) {
        double cm = mm * MM_TO_CM;
        return cm;
    }
    
    /**
     * Converts millimetres to inches.
     * @param mm Milimeters to be converted
     * @return Converted value in inches.
     */
    public static double convertMmToInches(double mm) {
        // This is not the exact inverse of INCHES_TO_MM. For example, 25.4 mm gives 0.99998 in,
        // not 1.
        double inches = mm * MM_TO_INCHES;
        return inches;
    }
    
    /**
     * Converts centimetres to millimetres.
     * @param cm Centimetres to be converted
     * @return Converted value in mm.
     */
    public static double convertCmToMm(double cm){
        // Dividing by 0.1 means 3 cm gives about 30 mm, with possible floating-point error.
        double mm = (cm / MM_TO_CM);
        return mm;
    }
    
    /**
     * Converts inches to millimetres.
     * @param inch Inches to be converted
     * @return Converted value in mm.
     */
    public static double convertInchesToMm(double inch) {
        double mm = inch * INCHES_TO_MM; 
        return mm;
    }
    
    /**
     * Converts meters to feet
     * @param meters distance to be converted
     * @return Converted value in feet
     */
    public static double convertMetersToFeet(double meters) {
        // For example, 100 m gives 328.08 ft.
        double feet = meters * FEETS_IN_METER;
        return feet;
    }
    
    /**
     * Converts kilometers to miles
     * @param km distance to be converted
     * @return Converted value in miles
     */
    public static double converKilometersToMiles(double km) {
        // For example, 10 km gives 6.214 miles.
        double miles = km * MILES_IN_KILOMETER;
        return miles;
    }

}
