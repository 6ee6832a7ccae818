/*
 * Holds one live-feed entry as 28 strings, kept exactly as the constructor receives them. Numeric
 * values such as photo_width, photo_height and resultat1 to resultat5 stay text, so callers parse
 * them. Only the photo size can change after construction, through its two setters.
 */
package com.zenrano.comdataradio;

/**
 * One live-feed entry as the back end sends it; every field is the JSON text, or null when absent.
 */
public class LivefeedItem {

    /**
     * Every field is a String, including the numbered reponse1 to reponse5 and resultat1 to
     * resultat5.
     */
    private String idlivefeeds, date_publication, message, auteur, urlyoutube, idyoutube, type, auteur_nom, auteur_photo, photo, photo_width, photo_height, type_perso, question, sondageactif, reponse1, reponse2, reponse3, reponse4, reponse5, resultat1, resultat2, resultat3, resultat4, resultat5, titre, description, lien;

    /**
     * Arguments are matched by position in the same order as the fields. Since all are Strings, a
     * swapped pair such as photo_width and photo_height still compiles and is stored swapped.
     */
    public LivefeedItem(String idlivefeeds, String date_publication, String message, String auteur, String urlyoutube, String idyoutube, String type, String auteur_nom, String auteur_photo, String photo, String photo_width, String photo_height, String type_perso, String question, String sondageactif, String reponse1, String reponse2, String reponse3, String reponse4, String reponse5, String resultat1, String resultat2, String resultat3, String resultat4, String resultat5, String titre, String description, String lien) {
        this.idlivefeeds = idlivefeeds;
        this.date_publication = date_publication;
        this.message = message;
        this.auteur = auteur;
        this.urlyoutube = urlyoutube;
        this.idyoutube = idyoutube;
        this.type = type;
        this.auteur_nom = auteur_nom;
        this.auteur_photo = auteur_photo;
        this.photo = photo;
        // Width and height are stored as received; the setters below are the only way to change
        // them later.
        this.photo_width = photo_width;
        this.photo_height = photo_height;
        this.type_perso = type_perso;
        this.question = question;
        this.sondageactif = sondageactif;
        this.reponse1 = reponse1;
        this.reponse2 = reponse2;
        this.reponse3 = reponse3;
        this.reponse4 = reponse4;
        this.reponse5 = reponse5;
        this.resultat1 = resultat1;
        this.resultat2 = resultat2;
        this.resultat3 = resultat3;
        this.resultat4 = resultat4;
        this.resultat5 = resultat5;
        this.titre = titre;
        this.description = description;
        this.lien = lien;
    }

    /**
     * Each getter returns the stored text unchanged, null included; nothing is parsed or trimmed.
     */
    public String getIdlivefeeds() {
        return idlivefeeds;
    }

    public String getDate_publication() {
        return date_publication;
    }

    public String getMessage() {
        return message;
    }

    public String getAuteur() {
        return auteur;
    }

    public String getUrlyoutube() {
        return urlyoutube;
    }

    public String getType() {
        return type;
    }

    public String getAuteur_nom() {
        return auteur_nom;
    }

    public String getAuteur_photo() {
        return auteur_photo;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhoto_width() {
        return photo_width;
    }

    public String getPhoto_height() {
        return photo_height;
    }

    public String getType_perso() {
        return type_perso;
    }

    public String getQuestion() {
        return question;
    }

    public String getSondageactif() {
        return sondageactif;
    }

    public String getReponse1() {
        return reponse1;
    }

    public String getReponse2() {
        return reponse2;
    }

    public String getReponse3() {
        return reponse3;
    }

    public String getReponse4() {
        return reponse4;
    }

    public String getReponse5() {
        return reponse5;
    }

    public String getResultat1() {
        return resultat1;
    }

    public String getResultat2() {
        return resultat2;
    }

    public String getResultat3() {
        return resultat3;
    }

    public String getResultat4() {
        return resultat4;
    }

    public String getResultat5() {
        return resultat5;
    }

    public String getTitre() {
        return titre;
    }

    public String getDescription() {
        return description;
    }

    public String getLien() {
        return lien;
    }

    /**
     * Replaces the width text with no check that it is a number; any parse is left to the reader.
     */
    public void setPhoto_width(String photo_width) {
        this.photo_width = photo_width;
    }

    /**
     * Same as the width setter: the new text is stored as given.
     */
    public void setPhoto_height(String photo_height) {
        this.photo_height = photo_height;
    }
}
