/*
 * Serves as the two-part key (ni, dal) for JPA entities with a composite id. equals and hashCode
 * both read the same two fields through Objects, so two keys are equal, and hash alike, exactly
 * when ni and dal both match, with null fields counting as equal to null.
 */
package it.belvafen.as4;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Chiave composta (ni, dal) dei soggetti storici, usata come @IdClass.
 */
public class As4SoggettoStoricoId implements Serializable {

   private Long ni;
   private Date dal;

   @Override
   public boolean equals(Object o) {
      // The instanceof test also rejects null, so equals(null) returns false without a separate
      // check; a subclass instance can still pass this test.
      if (!(o instanceof As4SoggettoStoricoId)) {
         return false;
      }
      As4SoggettoStoricoId that = (As4SoggettoStoricoId) o;
      return Objects.equals(ni, that.ni) && Objects.equals(dal, that.dal);
   }

   @Override
   public int hashCode() {
      return Objects.hash(ni, dal);
   }

	public Long getNi() {
		return ni;
	}

	public void setNi(Long ni) {
		this.ni = ni;
	}

	public Date getDal() {
		return dal;
	}

	public void setDal(Date dal) {
		this.dal = dal;
	}
}
