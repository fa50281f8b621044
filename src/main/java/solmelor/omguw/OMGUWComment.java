/*
 * Holds one comment's title, author, body and publish time. Equality and hashCode use only author,
 * title and date, so two comments that differ only in content count as equal. getPublishedDate
 * renders the date as a GMT string.
 */
package solmelor.omguw;

import java.util.Date;

public class OMGUWComment {
    
    private String title;
    private String author;
    private String content;
    private Date publishedDate;

    public OMGUWComment(String title, Date publishedDate, String author, String content) {
        this.title = title;
        this.author = author; 
        this.content = content;
        this.publishedDate = publishedDate;
    }
    
    public String toString() {
        return "Title: " + title + "\nDate: " + publishedDate + 
            "\nAuthor: " + author + "\nContent: " + content;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getAuthor() {
        return author;
    }
    
    public String getContent() {
        return content;
    }
    
    public String getPublishedDate() {
        return publishedDate.toGMTString();
    }
    
    public int hashCode() {
        return author.hashCode() ^ publishedDate.hashCode() ^
            title.hashCode();
    }
    
    /**
     * Requires another OMGUWComment whose author, title and date are all non-null.
     */
    public boolean equals(Object o) {
        OMGUWComment other = (OMGUWComment) o;
        
        return this.author.equals(other.author) &&
            this.title.equals(other.title) && 
            this.publishedDate.equals(other.publishedDate);
    }
}
