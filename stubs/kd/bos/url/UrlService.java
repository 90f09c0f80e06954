// Stand-in for the platform's URL service: the server's address (system property domain.contextUrl).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/");
    }
}
