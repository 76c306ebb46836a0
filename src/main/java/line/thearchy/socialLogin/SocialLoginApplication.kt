/*
 * Boots the Spring Boot application, whose component scan starts from this package.
 */
package line.thearchy.socialLogin

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class SocialLoginApplication

fun main(args: Array<String>) {
    runApplication<SocialLoginApplication>(*args)
}
