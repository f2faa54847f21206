/*
 * Boots the Spring application, scanning components under the shared package root, enabling
 * scheduled-task support and binding configuration-properties classes such as the task map.
 */
package th.co.fentalin.spn.scheduler;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "th.co.fentalin.spn")
@EnableScheduling
@ConfigurationPropertiesScan
public class SpnScheulderApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpnScheulderApplication.class, args);
	}

}
