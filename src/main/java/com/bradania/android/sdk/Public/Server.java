/*
 * Holds one speed-test server's description as Gson reads it from JSON, each field mapped by its
 * @SerializedName key, with a nested Location for place and coordinates. Identity rests on Id
 * alone through equals and hashCode, so hashed sets and maps treat two servers with the same Id as
 * one. copy and the copy constructor transfer every field and rebuild location, and printInfo
 * turns that location into a "City, Country" label.
 */
package com.bradania.android.sdk.Public;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Objects;

public class Server {

    public static final int CUSTOM_SERVER_ID = 0;

    @SerializedName("Id")
    public Integer Id;
    @SerializedName("Domain")
    public String Domain;
    @SerializedName("Version")
    public Integer Version;
    @SerializedName("Location")
    public Location location;
    @SerializedName("Scheme")
    public String Scheme;
    @SerializedName("Script")
    public String Script;
    @SerializedName("DownloadFolderPath")
    public String DownloadFolderPath;
    @SerializedName("UploadFolderPath")
    public String UploadFolderPath;
    @SerializedName("closeServer")
    public Boolean closeServer;
    @SerializedName("UserIP")
    public String UserIP;
    @SerializedName("UserISP")
    public String UserISP;
    @SerializedName("CustomDownloadURL")
    public String CustomDownloadURL;
    @SerializedName("CustomUploadURL")
    public String CustomUploadURL;






    public Server() {
    }



    /**
     * A null argument yields a server whose fields are all null, because copy returns early.
     */
    public Server(Server server) {
        copy(server);
    }



    @Override
    public boolean equals(Object obj) {
        // Equality rests on Id alone. Null or a non-Server argument is unequal, and a null Id on
        // this object throws NullPointerException.
        if (!(obj instanceof Server))
            return false;
        Server anotherServer = (Server) obj;
        return this.Id.equals(anotherServer.Id);
    }

    @Override
    public int hashCode() {
        // Hashes only Id to stay consistent with equals; a null Id hashes to 0 here instead of
        // throwing.
        return Objects.hashCode(Id);
    }



    /**
     * Returns an empty string when location is null. With City "Paris" and Country "France" the
     * result is "Paris, France", and a Location left at its defaults gives ", ".
     */
    public String printInfo() {
        if (location != null) {
            return String.format(Locale.US, "%s, %s", location.City, location.Country);
        } else {
            return "";
        }
    }



    @Override
    public String toString() {
        return "Server{" +
                "Id=" + Id +
                ", Domain='" + Domain + '\'' +
                ", Version=" + Version +
                ", Location=" + location +
                ", Scheme='" + Scheme + '\'' +
                ", Script='" + Script + '\'' +
                ", DownloadFolderPath='" + DownloadFolderPath + '\'' +
                ", UploadFolderPath='" + UploadFolderPath + '\'' +
                ", closeServer=" + closeServer +
                ", UserIP='" + UserIP + '\'' +
                ", UserISP='" + UserISP + '\'' +
                ", CustomDownloadURL='" + CustomDownloadURL + '\'' +
                ", CustomUploadURL='" + CustomUploadURL + '\'' +
                '}';
    }



    /**
     * Field-by-field copy, so both servers share the same String and boxed number objects. A null
     * argument leaves this object unchanged.
     */
    public void copy(Server anotherServer) {
        if (anotherServer == null)
            return;

        Id = anotherServer.Id;
        Domain = anotherServer.Domain;
        Version = anotherServer.Version;
        Scheme = anotherServer.Scheme;
        Script = anotherServer.Script;
        DownloadFolderPath = anotherServer.DownloadFolderPath;
        UploadFolderPath = anotherServer.UploadFolderPath;
        closeServer = anotherServer.closeServer;
        CustomDownloadURL = anotherServer.CustomDownloadURL;
        CustomUploadURL = anotherServer.CustomUploadURL;
        UserIP = anotherServer.UserIP;
        UserISP = anotherServer.UserISP;

        // A new Location bound to this Server replaces the old one instead of sharing the source's
        // instance, so later edits to either stay separate. When the source has no location, the
        // new one keeps its defaults: empty strings for text and null for the three coordinates.
        location = new Location();
        if (anotherServer.location != null) {
            location.City = anotherServer.location.City;
            location.ContinentCode = anotherServer.location.ContinentCode;
            location.Country = anotherServer.location.Country;
            location.CountryCode = anotherServer.location.CountryCode;
            location.PostCode = anotherServer.location.PostCode;
            location.IPAddress = anotherServer.location.IPAddress;
            location.Latitude = anotherServer.location.Latitude;
            location.Longitude = anotherServer.location.Longitude;
            location.Accuracy = anotherServer.location.Accuracy;
        }
    }


    /**
     * Non-static inner class, so each Location holds a reference to the Server that created it;
     * its private fields are still reachable from Server.copy because the classes are nested.
     */
    public class Location {

        @SerializedName("City")
        public String City = "";
        @SerializedName("ContinentCode")
        public String ContinentCode = "";
        @SerializedName("Country")
        public String Country = "";
        @SerializedName("CountryCode")
        public String CountryCode = "";
        @SerializedName("PostCode")
        private String PostCode = "";
        @SerializedName("IPAddress")
        private String IPAddress = "";
        @SerializedName("Latitude")
        private Double Latitude;
        @SerializedName("Longitude")
        private Double Longitude;
        @SerializedName("Accuracy")
        private Double Accuracy;


    }
}
