package com.zenrano.comdataradio;

/**
 * A track heard on the radio. Two songs with the same title and artist are the same track, whatever
 * their cover or buy link.
 */
public class Song {

    String titre, artiste, pochette, lien_achat;

    public Song() {
    }

    public Song(String titre, String artiste, String pochette) {
        this(titre, artiste, pochette, null);
    }

    public Song(String titre, String artiste, String pochette, String lien_achat) {
        this.titre = titre;
        this.artiste = artiste;
        this.pochette = pochette;
        this.lien_achat = lien_achat;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Song)) {
            return false;
        }
        Song song = (Song) o;
        return egaux(titre, song.titre) && egaux(artiste, song.artiste);
    }

    @Override
    public int hashCode() {
        return 31 * (titre == null ? 0 : titre.hashCode()) + (artiste == null ? 0 : artiste.hashCode());
    }

    /** "artiste - titre", or only the part that is known. */
    @Override
    public String toString() {
        if (artiste == null || artiste.isEmpty()) {
            return titre == null ? "" : titre;
        }
        if (titre == null || titre.isEmpty()) {
            return artiste;
        }
        return artiste + " - " + titre;
    }

    private static boolean egaux(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
