/*
 * Runs the application on a random port against the sign-in stub, which is launched as a child
 * Java process on a free port and stopped after all tests. Each browser() is a new client with its
 * own cookies, so separate calls act as separate sessions. The JDK client follows no redirects by
 * default, so tests read each Location header themselves.
 */
package line.thearchy.socialLogin

import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * Runs the program against the sign-in stand-in of stubs/, started as the README starts it, on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SocialLoginTest {

	companion object {
		/**
		 * Port 0 yields a free port; the socket closes at once so the stub can bind it.
		 */
		val providerPort = java.net.ServerSocket(0).use { it.localPort }
		/**
		 * Reading one line waits until the stub reports that it listens; only these two id:secret
		 * pairs pass its token step.
		 */
		val provider: Process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SignInServer.java",
				providerPort.toString(), "weixin-app:weixin-secret", "github-app:github-secret").start()
				.also { it.inputStream.bufferedReader().readLine() }

		/**
		 * The supplier hands Spring the stub's port, which is already chosen when the companion
		 * initialises.
		 */
		@JvmStatic
		@DynamicPropertySource
		fun providerUrl(registry: DynamicPropertyRegistry) = registry.add("social.provider-url") { "http://localhost:$providerPort" }

		@JvmStatic
		@AfterAll
		fun stopProvider() {
			provider.destroy()
		}
	}

	@LocalServerPort
	var port = 0

	/**
	 * A getter, since port is injected after construction.
	 */
	val oauth2 get() = "http://localhost:$port/thearchy/socialLogin/oauth2"

	/** A browser: keeps its cookies, follows no redirect by itself. */
	fun browser(): HttpClient = HttpClient.newBuilder().cookieHandler(CookieManager()).build()

	fun HttpClient.get(url: String): HttpResponse<String> =
			send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

	/**
	 * Throws when there is no Location header, so it suits redirect answers only.
	 */
	fun HttpResponse<String>.location() = headers().firstValue("Location").get()

	fun HttpResponse<String>.json(): JsonNode = ObjectMapper().readTree(body())

	/** Follows the program's redirect to the stand-in, which signs in user and sends the browser back with a code. */
	fun HttpClient.signIn(url: String, user: String): String {
		// A browser never sends the fragment; the URL already has a query, hence the &.
		val authorize = get(url).location().substringBefore("#")
		return get("$authorize&login=$user").location()
	}

	/** The code and state that the stand-in sends back. */
	fun queryOf(callback: String) = callback.substringAfter("?")

	@Test
	fun `sign-in redirect goes to each provider's authorize URL`() {
		val weixin = browser().get("$oauth2/weixin/weixin/login")
		assertEquals(302, weixin.statusCode())
		// The state is 36 hex digits and dashes, the form of a random UUID; only WeChat's URL
		// carries response_type and the wechat_redirect fragment.
		assertTrue(weixin.location().matches(Regex("http://localhost:$providerPort/weixin/authorize\\?appid=weixin-app" +
				"&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fthearchy%2FsocialLogin%2Foauth2%2Fweixin%2Fweixin%2Fcode" +
				"&response_type=code&scope=snsapi_userinfo&state=[-0-9a-f]{36}#wechat_redirect")), weixin.location())
		val github = browser().get("$oauth2/github/github/login")
		assertTrue(github.location().matches(Regex("http://localhost:$providerPort/github/authorize\\?client_id=github-app" +
				"&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fthearchy%2FsocialLogin%2Foauth2%2Fgithub%2Fgithub%2Fcode" +
				"&scope=read:user&state=[-0-9a-f]{36}")), github.location())
	}

	@Test
	fun `code callback answers the provider's user and signs the session in`() {
		// Each triple names the provider, then the user-info fields that hold the user's name and
		// id.
		for ((social, name, id) in listOf(Triple("weixin", "nickname", "openid"), Triple("github", "login", "id"))) {
			val uuids = listOf("alice", "bob").map { user ->
				val browser = browser()
				// The stub redirects to redirect_uri on port 8080, not this server's port, so only
				// the query, such as code=X&state=Y, is replayed here.
				val query = queryOf(browser.signIn("$oauth2/$social/$social/login", user))
				val data = browser.get("$oauth2/$social/$social/code?$query").json()["data"]
				assertEquals(user, data["info"][name].asText())
				assertEquals(data["info"][id], data["uuid"])
				assertTrue(data["token"].asText().isNotEmpty())
				val success = browser.get("http://localhost:$port/thearchy/socialLogin/login/success")
				// The data is itself a JSON string, so it is parsed again; its principal must
				// equal the callback's data, which shows the session holds the sign-in.
				val principal = ObjectMapper().readTree(success.json()["data"].asText())["principal"]
				assertEquals(data, principal)
				data["uuid"]
			}
			assertNotEquals(uuids[0], uuids[1])
		}
	}

	@Test
	fun `cookie callback redirects to the registration's url with the token`() {
		val browser = browser()
		val query = queryOf(browser.signIn("$oauth2/github/github/login", "carol"))
		val answer = browser.get("$oauth2/github/github/url?$query")
		assertEquals(302, answer.statusCode())
		// This is the registration's fixed url, not one built from this server's port.
		assertEquals("http://localhost:8080/thearchy/socialLogin/login/success", answer.location())
		assertTrue(answer.headers().allValues("Set-Cookie").any {
			it.matches(Regex("token=[-0-9a-f]{36}; domain=localhost; path=/")) }, answer.headers().toString())
	}

	@Test
	fun `a code the provider never issued, or one sent to another session, signs nobody in`() {
		for (social in listOf("weixin", "github")) {
			val browser = browser()
			// From code=X&state=Y this keeps state=Y, so the code sent next is one the stub never
			// issued.
			val state = queryOf(browser.signIn("$oauth2/$social/$social/login", "dave")).substringAfter("&")
			assertEquals(500, browser.get("$oauth2/$social/$social/code?code=never-issued&$state").statusCode())
			assertEquals(302, browser.get("http://localhost:$port/thearchy/socialLogin/login/success").statusCode())
			val other = browser()
			// A real code and state from a third session are refused, because they do not belong
			// to other's session.
			assertEquals(500, other.get("$oauth2/$social/$social/code?" + queryOf(browser().signIn("$oauth2/$social/$social/login", "dave"))).statusCode())
			assertEquals(302, other.get("http://localhost:$port/thearchy/socialLogin/login/success").statusCode())
		}
	}

	@Test
	fun `Spring Security's GitHub sign-in lands on the success page`() {
		for (user in listOf("erin", "frank")) {
			val browser = browser()
			// Starts at Spring Security's own authorization entry rather than the program's oauth2
			// paths.
			val callback = browser.signIn("http://localhost:$port/oauth2/authorization/github", user)
			// Requested as is, in the browser whose cookies hold the pending authorization
			// request.
			val landed = browser.get(callback)
			assertEquals("http://localhost:$port/thearchy/socialLogin/login/success", landed.location())
			val success = browser.get(landed.location())
			val principal = ObjectMapper().readTree(success.json()["data"].asText())["principal"]
			assertEquals(user, principal["attributes"]["login"].asText())
		}
	}

	@Test
	fun `only the open paths answer without a sign-in`() {
		// Anonymous requests, even to unknown paths, go to the GitHub authorization entry.
		for (path in listOf("/thearchy/socialLogin/login/success", "/elsewhere")) {
			val answer = browser().get("http://localhost:$port$path")
			assertEquals(302, answer.statusCode())
			assertEquals("http://localhost:$port/oauth2/authorization/github", answer.location())
		}
		for (path in listOf("/thearchy/socialLogin/oauth2/none", "/error")) {
			// These answer with no redirect.
			assertTrue(browser().get("http://localhost:$port$path").headers().firstValue("Location").isEmpty, path)
		}
	}
}
