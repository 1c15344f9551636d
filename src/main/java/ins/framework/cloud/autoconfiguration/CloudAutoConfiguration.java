/*
 * Brings the FeignConfig definitions into the Spring context along with this class.
 */
package ins.framework.cloud.autoconfiguration;

import ins.framework.cloud.config.FeignConfig;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.Import;

@Configurable
@Import(FeignConfig.class)
public class CloudAutoConfiguration {

}
