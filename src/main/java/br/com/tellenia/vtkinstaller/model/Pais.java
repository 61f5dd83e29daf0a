/*
 * Holds one country entry: a name, an area code and a country code, all given to the constructor
 * as strings. The setters allow each value to be replaced later; the class does no validation or
 * formatting.
 */
package br.com.tellenia.vtkinstaller.model;

public class Pais {

    private String countryName;
    private String countryAreaCode;
    private String countryCode;

    public void setCountryAreaCode(String countryAreaCode) {
        this.countryAreaCode = countryAreaCode;
    }

    public String getCountryAreaCode() {
        return countryAreaCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryname) {
        this.countryName = countryname;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }



    public Pais(String countryname,String countryAreaCode,String countryCode) {
        this.countryName = countryname;
        this.countryAreaCode = countryAreaCode;
        this.countryCode = countryCode;
    }

}
